// Stand-in: a close frame; h is its close code index (0 for none), i its reason.
package x1;

import java.nio.ByteBuffer;

public final class o_2 extends q_2 {
    public int h;
    public String i = "";

    public o_2(p_2 opcode, byte[] payload) {
        super(opcode, payload);
    }

    /** A close frame carrying the code at index code and the reason. */
    static o_2 of(int code, String reason) {
        byte[] text = (reason == null ? "" : reason).getBytes(g);
        ByteBuffer payload = ByteBuffer.allocate(text.length + 2);
        payload.putShort((short) B.b_2.f(code)).put(text);
        o_2 frame = new o_2(p_2.Close, payload.array());
        frame.h = code;
        frame.i = reason;
        return frame;
    }
}
