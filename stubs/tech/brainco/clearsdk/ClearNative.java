// Stand-in for the headband SDK's native library (a device, not rebuilt): each *_pack call packs
// its command into native memory behind the reference and returns the length. The stand-in
// headband (app.ble.core.BleDevice) reads the packet back.
package tech.brainco.clearsdk;

import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class ClearNative {
    public static final int CMD_START_STREAM = 3;
    public static final int CMD_STOP_STREAM = 4;
    public static final int CMD_PAIR = 0x10;
    public static final int CMD_VALIDATE_PAIR = 0x11;

    private static final AtomicInteger MSG_ID = new AtomicInteger();
    private static volatile int logLevel;

    private ClearNative() {
    }

    public static int cl_gen_msg_id() {
        return MSG_ID.incrementAndGet();
    }

    public static String cl_get_sdk_version() {
        return "stand-in 1.0";
    }

    public static void cl_set_log_level(int level) {
        logLevel = level;
    }

    /** Type 3 starts the EEG stream, 4 stops it. */
    public static int sys_config_pack(PointerByReference ref, int type, int msgId) {
        return pack(ref, type, msgId, 0);
    }

    public static int sys_config_pair_pack(PointerByReference ref, int handle, int msgId) {
        return pack(ref, CMD_PAIR, msgId, handle);
    }

    public static int sys_config_validate_pair_info_pack(PointerByReference ref, int handle, int msgId) {
        return pack(ref, CMD_VALIDATE_PAIR, msgId, handle);
    }

    private static int pack(PointerByReference ref, int command, int msgId, int handle) {
        byte[] packet = ByteBuffer.allocate(9).put((byte) command).putInt(msgId).putInt(handle).array();
        Memory memory = new Memory(packet.length);
        memory.write(0, packet, 0, packet.length);
        ref.setValue(memory);
        return packet.length;
    }
}
