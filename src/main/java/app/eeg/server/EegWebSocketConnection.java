package app.eeg.server;

import android.content.Context;
import android.util.Log;

import B.b_2;
import com.google.gson.JsonParser;
import event.BridgeMessage;
import event.EventType;
import x1.e_2;
import x1.f_2;
import x1.m_2;
import x1.n_2;
import x1.o_2;
import x1.p_2;
import x1.q_2;
import x1.r_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * One WebSocket client: frame handling, command dispatch and subscription-based event push.
 */
public final class EegWebSocketConnection {

    public final EegWebSocketServer server;
    public final BufferedInputStream input;
    public OutputStream output;
    public int state; // 3 = open, 4 = closing, 5 = closed

    public final m_2 handshake;
    public p_2 continuationOpcode;
    public final LinkedList<q_2> fragments;
    public final Set<String> subscriptions;

    public EegWebSocketConnection(EegWebSocketServer server, e_2 base) {
        this.server = server;
        this.handshake = new m_2(this);
        this.continuationOpcode = null;
        this.fragments = new LinkedList<q_2>();
        // Synchronized because broadcast reads this set from other threads while commands change
        // it.
        this.subscriptions = Collections.synchronizedSet(new HashSet<String>());
        this.input = base.c;
        // Starts at 1, so broadcast skips this connection until state becomes 3.
        this.state = 1;
        // headers required for the WebSocket upgrade response
        f_2 headers = this.handshake.j;
        headers.put("upgrade", "websocket");
        headers.put("connection", "Upgrade");
    }

    /**
     * The returned string becomes the result field of the response. Device scan and connect
     * operations are always refused with DEVICE_MANAGER_REQUIRED.
     */
    public String handleCommand(String command, JSONObject msg) {
        switch (command) {
            case "getFoundDevices":
                return server.deviceState.devicesJson;
            case "getCurrentDeviceInfo":
                return server.deviceState.connectedJson;
            case "isScanning":
                return String.valueOf(server.deviceState.streamsActive);
            case "isBluetoothEegReceiving":
                return String.valueOf(server.deviceState.dataReady);
            case "startScan":
            case "stopScan":
            case "connectDevice":
            case "disconnectDevice":
                return "{\"success\":false,\"errorCode\":\"DEVICE_MANAGER_REQUIRED\",\"error\":\"请通过设备管理器操作脑电设备\"}";
            case "clearCache":
                if (server.deviceManager != null) {
                    server.handler.post(new SdkResetTask(server.deviceManager, 1));
                }
                // Returns "true" even when there is no device manager and nothing was posted.
                return "true";
            case "getAppVersion":
                return "1.7";
            case "getAppVersionCode":
                return String.valueOf(17);
            case "openDeviceManager":
                if (server.deviceManager != null) {
                    server.handler.post(new SdkResetTask(server.deviceManager, 0));
                }
                // Reports whether the task was posted.
                return String.valueOf(server.deviceManager != null);
            case "getWebEngineInfo":
                return "{\"engine\":\"system\"}";
            case "subscribe": {
                String dt = msg.optString("dataType");
                // optString yields "" for a missing key, so this also rejects a message without
                // dataType.
                if (dt == null || dt.isEmpty()) return "false";
                try {
                    EventType.valueOf(dt); // reject unknown data types
                } catch (IllegalArgumentException e) {
                    return "false";
                }
                // Types are stored by enum name so that broadcast can match them against
                // message.type().name().
                subscriptions.add(dt);
                return "true";
            }
            case "unsubscribe": {
                String dt = msg.optString("dataType");
                if (dt == null || dt.isEmpty()) return "false";
                try {
                    EventType.valueOf(dt);
                } catch (IllegalArgumentException e) {
                    return "false";
                }
                // Removing a type that was never subscribed still returns "true".
                subscriptions.remove(dt);
                return "true";
            }
            case "checkBluetoothState": {
                return server.queryBluetoothManagerState();
            }
            case "getStatusBarHeight": {
                Context ctx = server.context;
                int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
                int px = resId > 0
                        ? ctx.getResources().getDimensionPixelSize(resId)
                        : 0;
                float dp = ctx.getResources().getDisplayMetrics().density;
                // Converts pixels to dp. For example, 72 px at density 3.0 gives 24. When the
                // resource is missing the result is 0.
                int statusBarHeight = resId > 0 ? Math.round(px / dp) : 0;
                return String.valueOf(statusBarHeight);
            }
            default:
                return null; // unknown command
        }
    }

    public void close() {
        // Repeated calls are no-ops once state is 5.
        if (state == 5) {
            return;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // Close failures are only logged, so the other stream still closes and state still
                // reaches 5.
                r_2.i.log(Level.FINE, "close failed", e);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                r_2.i.log(Level.FINE, "close failed", e);
            }
        }
        state = 5;
        // Leaving the server set stops further broadcasts to this connection.
        server.connections.remove(this);
    }

    /**
     * Control frames are answered inline. Data frames arrive either whole or as a fragmented
     * sequence tracked by continuationOpcode and fragments. Any break in that sequence is thrown
     * as n_2 instead of being dispatched.
     */
    public void handleFrame(q_2 frame) throws IOException {
        p_2 opcode = frame.a;
        if (opcode == p_2.Close) {
            int code = 1; // default close code
            String reason = "";
            if (frame instanceof o_2) {
                o_2 cf = (o_2) frame;
                code = cf.h;
                reason = cf.i;
            }
            // State 4 means a close frame was already sent, so the peer's close completes the
            // exchange and the streams are released. Only an open connection (3) replies with its
            // own close frame. Any other state closes right away.
            int psState = state;
            if (psState == 4) {
                close();
            } else {
                state = 4;
                if (psState == 3) {
                    // answer the peer's close frame: two-byte status code followed by the reason
                    byte[] payload;
                    if (code != 0) {
                        byte[] reasonBytes = reason.getBytes(q_2.g);
                        payload = new byte[reasonBytes.length + 2];
                        int codeValue = b_2.f(code);
                        payload[0] = (byte) ((codeValue >> 8) & 0xff);
                        payload[1] = (byte) (codeValue & 0xff);
                        System.arraycopy(reasonBytes, 0, payload, 2, reasonBytes.length);
                    } else {
                        payload = new byte[0];
                    }
                    q_2 response = new o_2(p_2.Close, payload);
                    // Writes lock on this connection so that pongs, close replies and sends from
                    // broadcasting threads never interleave their bytes on output.
                    synchronized (this) {
                        response.d(output);
                    }
                } else {
                    close();
                }
            }
        } else if (opcode == p_2.Ping) {
            // The pong carries the ping's own payload back.
            q_2 pongFrame = new q_2(p_2.Pong, frame.d);
            synchronized (this) {
                pongFrame.d(output);
            }
        } else if (opcode == p_2.Pong) {
            // do nothing
        } else {
            // A non-continuation frame with b set is handled on its own. This is only allowed
            // while no fragmented sequence is pending.
            if (frame.b && opcode != p_2.Continuation) {
                if (continuationOpcode != null) {
                    throw new n_2(3, "Continuous frame sequence not completed.");
                }
                // Binary payloads also go through handleText and are decoded as text.
                if (opcode == p_2.Text || opcode == p_2.Binary) {
                    handleText(frame);
                } else {
                    throw new n_2(3, "Non control or continuous frame expected.");
                }
            } else {
                if (opcode == p_2.Continuation) {
                    if (frame.b) {
                        if (continuationOpcode == null) {
                            throw new n_2(3, "Continuous frame sequence was not started.");
                        }
                        fragments.add(frame);
                        // reassemble the fragments into one complete frame
                        p_2 curOp = continuationOpcode;
                        q_2 fixedFrame = new q_2();
                        fixedFrame.a = curOp;
                        fixedFrame.b = true;
                        // Lengths are summed as a long so that an oversized total is caught before
                        // allocation. For example, two 1,500,000,000-byte fragments total
                        // 3,000,000,000, which exceeds 2147483647 and throws.
                        long totalLength = 0L;
                        for (q_2 fragment : fragments) {
                            totalLength += (long) fragment.d.length;
                        }
                        if (totalLength < 0L || totalLength > 2147483647L) {
                            throw new n_2(9, "Max frame length has been exceeded.");
                        }
                        int length = (int) totalLength;
                        fixedFrame.e = length;
                        byte[] payload = new byte[length];
                        int offset = 0;
                        for (q_2 fragment : fragments) {
                            System.arraycopy(fragment.d, 0, payload, offset, fragment.d.length);
                            offset += fragment.d.length;
                        }
                        fixedFrame.d = payload;
                        fixedFrame.e = length;
                        // Clearing f makes handleText decode the assembled bytes instead of
                        // reusing any fragment's text.
                        fixedFrame.f = null;
                        handleText(fixedFrame);
                        // handleText swallows every Throwable, so this reset is always reached
                        // once reassembly succeeds.
                        continuationOpcode = null;
                        fragments.clear();
                    } else {
                        if (continuationOpcode == null) {
                            throw new n_2(3, "Continuous frame sequence was not started.");
                        }
                        fragments.add(frame);
                    }
                } else {
                    // A non-continuation frame with b unset starts a new sequence. The reassembled
                    // frame later takes this opcode.
                    if (continuationOpcode != null) {
                        throw new n_2(3, "Previous continuous frame sequence not completed.");
                    }
                    continuationOpcode = opcode;
                    fragments.clear();
                    fragments.add(frame);
                }
            }
        }
    }

    /**
     * Every failure, including malformed JSON, is logged and dropped, so a bad message never
     * closes the connection.
     */
    public void handleText(q_2 frame) {
        try {
            if (frame.f == null) {
                try {
                    frame.f = decodeText(frame.d);
                } catch (CharacterCodingException e) {
                    throw new RuntimeException("Undetected CharacterCodingException", e);
                }
            }
            String messageText = frame.f;
            if (messageText == null) {
                return;
            }
            // plain-text heartbeat: answer "ping" with "pong" without JSON parsing
            if ("ping".equalsIgnoreCase(messageText.trim())) {
                send("pong");
                return;
            }
            JSONObject msg = new JSONObject(messageText);
            String command = msg.optString("command");
            String requestId = msg.optString("requestId");
            // A message without a command gets no response at all. requestId is echoed back as ""
            // when absent.
            if (command.isEmpty()) {
                return;
            }
            // A null result means an unknown command, and nothing is sent back.
            String phrase = handleCommand(command, msg);
            if (phrase != null) {
                JSONObject response = new JSONObject();
                response.put("type", "response");
                response.put("command", command);
                response.put("requestId", requestId);
                response.put("result", phrase);
                send(response.toString());
                // after a successful subscription, push the current state right away
                if ("subscribe".equals(command) && "true".equals(phrase)) {
                    sendSnapshot(msg.optString("dataType"));
                }
            }
        } catch (Throwable t) {
            Log.w("EEGWebSocketServer", "onMessage error: " + t.getMessage());
        }
    }

    // Decodes a text payload with the frame charset.
    private static String decodeText(byte[] payload) throws CharacterCodingException {
        return new String(payload, q_2.g);
    }

    public void send(String text) throws IOException {
        q_2 frame = new q_2(p_2.Text, true);
        // The frame is written under the same lock as control replies.
        frame.c = null; // server frames are not masked
        frame.d = text.getBytes(q_2.g);
        frame.e = text.length();
        frame.f = text;
        synchronized (this) {
            frame.d(output);
        }
    }

    /**
     * Sends the current state of the given data type to this client.
     */
    public void sendSnapshot(String dataType) {
        // Only CONNECTIVITY, CONTACT_STATE, DEVICE_LIST and DEVICE_INFO have snapshots. Other
        // types send nothing.
        if (dataType == null || dataType.isEmpty()) return;
        try {
            EventType eventType = EventType.valueOf(dataType);
            Object payload;
            switch (eventType) {
                case CONNECTIVITY:
                    payload = JsonParser.parseString(server.deviceState.stateJson);
                    break;
                case CONTACT_STATE:
                    payload = server.deviceState.contactState;
                    // When there is no contact state yet, nothing is pushed.
                    if (payload == null) {
                        return;
                    }
                    break;
                case DEVICE_LIST:
                    payload = JsonParser.parseString(server.deviceState.devicesJson);
                    break;
                case DEVICE_INFO:
                    payload = JsonParser.parseString(server.deviceState.connectedJson);
                    break;
                default:
                    return;
            }
            send(server.encoder.toJson(new BridgeMessage(eventType, payload)));
        } catch (IllegalArgumentException e) {
            // unknown data type: nothing to send
        } catch (Throwable t) {
            Log.w("EEGWebSocketServer", "Send snapshot failed: " + t.getMessage());
        }
    }

}
