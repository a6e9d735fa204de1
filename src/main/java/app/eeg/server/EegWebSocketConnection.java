/*
 * Serves one client of the EEG bridge over WebSocket. Incoming frames go through handleFrame,
 * which answers close and ping frames, reassembles fragmented data frames and passes each complete
 * message to handleText. handleText answers a plain "ping" heartbeat, or parses a JSON request,
 * runs handleCommand and replies with a response object that echoes the command and requestId. The
 * subscriptions kept by handleCommand decide which events the server's broadcast pushes to this
 * client, and a successful subscribe is followed by an immediate sendSnapshot. Every write to
 * output holds the lock on this connection, so replies and pushes from other threads do not
 * interleave.
 */
package app.eeg.server;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParser;
import event.BridgeMessage;
import event.EventType;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD.WebSocketException;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.OpCode;
import websocket.HandshakeResponse;
import websocket.WebSocketServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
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

    public final HandshakeResponse handshake;
    /**
     * Null means no fragmented message is pending; otherwise it holds the opcode of the first
     * fragment, which the reassembled frame takes.
     */
    public OpCode continuationOpcode;
    /**
     * Frames of the pending fragmented message in arrival order, starting with the first fragment.
     */
    public final LinkedList<WebSocketFrame> fragments;
    public final Set<String> subscriptions;

    public EegWebSocketConnection(EegWebSocketServer server, NanoHTTPD.IHTTPSession base) {
        this.server = server;
        this.handshake = new HandshakeResponse(this);
        this.continuationOpcode = null;
        this.fragments = new LinkedList<WebSocketFrame>();
        // Synchronized so that contains checks from broadcast can run while subscribe and
        // unsubscribe change the set; entries are EventType names as strings.
        this.subscriptions = Collections.synchronizedSet(new HashSet<String>());
        // The cast assumes the session supplies a BufferedInputStream; any other stream type fails
        // here with ClassCastException.
        this.input = (BufferedInputStream) base.getInputStream();
        // State 1 is none of the open, closing or closed values, so broadcast skips this
        // connection, and a close frame received in this state closes at once without a reply.
        this.state = 1;
        // headers required for the WebSocket upgrade response
        Map<String, String> headers = this.handshake.headers;
        headers.put("upgrade", "websocket");
        headers.put("connection", "Upgrade");
    }

    /**
     * Maps a command name to the string placed in the reply's result field; returning null means
     * no reply is sent at all.
     */
    public String handleCommand(String command, JSONObject msg) {
        switch (command) {
            case "getFoundDevices":
                return server.deviceState.devicesJson;
            case "getCurrentDeviceInfo":
                return server.deviceState.connectedJson;
            case "isScanning":
                return String.valueOf(server.deviceState.scanning);
            case "isBluetoothEegReceiving":
                return String.valueOf(server.deviceState.dataReady);
            case "startScan":
            case "stopScan":
            case "connectDevice":
            case "disconnectDevice":
                // Device control is refused with a fixed JSON error whose errorCode is
                // DEVICE_MANAGER_REQUIRED.
                return "{\"success\":false,\"errorCode\":\"DEVICE_MANAGER_REQUIRED\",\"error\":\"请通过设备管理器操作脑电设备\"}";
            case "clearCache":
                if (server.deviceEventHandler != null) {
                    // The task is posted to the server's main-looper handler rather than run on
                    // the thread reading frames.
                    server.handler.post(new SdkResetTask(server.deviceEventHandler, 1));
                }
                return "true";
            case "getAppVersion":
                return "1.7";
            case "getAppVersionCode":
                return String.valueOf(17);
            case "openDeviceManager":
                if (server.deviceEventHandler != null) {
                    server.handler.post(new SdkResetTask(server.deviceEventHandler, 0));
                }
                // The result reports whether a device event handler was present to post the task
                // to.
                return String.valueOf(server.deviceEventHandler != null);
            case "getWebEngineInfo":
                return "{\"engine\":\"system\"}";
            case "subscribe": {
                String dt = msg.optString("dataType");
                if (dt == null || dt.isEmpty()) return "false";
                try {
                    EventType.valueOf(dt); // reject unknown data types
                } catch (IllegalArgumentException e) {
                    return "false";
                }
                // Adding a name that is already subscribed leaves the set unchanged and still
                // returns "true".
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
                // Removing a name that was never subscribed still returns "true"; only unknown or
                // empty names give "false".
                subscriptions.remove(dt);
                return "true";
            }
            case "checkBluetoothState": {
                return server.queryBluetoothManagerState();
            }
            case "getStatusBarHeight": {
                Context ctx = server.context;
                // getIdentifier returns 0 when the resource is missing, which yields a height of
                // 0.
                int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
                int px = resId > 0
                        ? ctx.getResources().getDimensionPixelSize(resId)
                        : 0;
                float dp = ctx.getResources().getDisplayMetrics().density;
                // Pixels are converted to dp and rounded, e.g. 72 px at density 3.0 gives 24.
                int statusBarHeight = resId > 0 ? Math.round(px / dp) : 0;
                return String.valueOf(statusBarHeight);
            }
            default:
                return null; // unknown command
        }
    }

    /**
     * Closes both streams, marks the connection closed and removes it from the server; a second
     * call returns at once because state is already 5.
     */
    public void close() {
        if (state == 5) {
            return;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                WebSocketServer.LOG.log(Level.FINE, "close failed", e);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                WebSocketServer.LOG.log(Level.FINE, "close failed", e);
            }
        }
        state = 5;
        // Once removed, broadcast no longer iterates over this connection.
        server.connections.remove(this);
    }

    /**
     * Control frames are answered inline. Data frames arrive either whole or as a fragmented
     * sequence tracked by continuationOpcode and fragments. Any break in that sequence is thrown
     * as a WebSocketException instead of being dispatched.
     */
    public void handleFrame(WebSocketFrame frame) throws IOException {
        OpCode opcode = frame.getOpCode();
        if (opcode == OpCode.Close) {
            CloseCode code = CloseCode.NormalClosure; // default close code
            String reason = "";
            if (frame instanceof CloseFrame) {
                CloseFrame cf = (CloseFrame) frame;
                code = cf.getCloseCode();
                reason = cf.getCloseReason();
            }
            int psState = state;
            // A close frame while already closing completes the handshake and closes the streams.
            if (psState == 4) {
                close();
            } else {
                state = 4;
                // Only an open connection replies with its own close frame and stays in state 4
                // until the peer's next close frame.
                if (psState == 3) {
                    // answer the peer's close frame: two-byte status code followed by the reason
                    byte[] payload;
                    if (code != null) {
                        byte[] reasonBytes = reason.getBytes(WebSocketFrame.TEXT_CHARSET);
                        payload = new byte[reasonBytes.length + 2];
                        int codeValue = code.getValue();
                        // The status code is written big-endian, e.g. 1000 becomes bytes 3 and
                        // 232, and a reason "bye" makes a 5-byte payload.
                        payload[0] = (byte) ((codeValue >> 8) & 0xff);
                        payload[1] = (byte) (codeValue & 0xff);
                        System.arraycopy(reasonBytes, 0, payload, 2, reasonBytes.length);
                    } else {
                        payload = new byte[0];
                    }
                    WebSocketFrame response = new WebSocketFrame(OpCode.Close, true, payload);
                    synchronized (this) {
                        response.write(output);
                    }
                } else {
                    close();
                }
            }
        } else if (opcode == OpCode.Ping) {
            // The pong echoes the ping's payload unchanged.
            WebSocketFrame pongFrame = new WebSocketFrame(OpCode.Pong, true, frame.getBinaryPayload());
            synchronized (this) {
                pongFrame.write(output);
            }
        } else if (opcode == OpCode.Pong) {
            // do nothing
        } else {
            // A non-continuation final frame is handled on its own. This is only allowed while
            // no fragmented sequence is pending.
            if (frame.isFin() && opcode != OpCode.Continuation) {
                if (continuationOpcode != null) {
                    throw new WebSocketException(CloseCode.ProtocolError, "Continuous frame sequence not completed.");
                }
                if (opcode == OpCode.Text || opcode == OpCode.Binary) {
                    handleText(frame);
                } else {
                    throw new WebSocketException(CloseCode.ProtocolError, "Non control or continuous frame expected.");
                }
            } else {
                if (opcode == OpCode.Continuation) {
                    if (frame.isFin()) {
                        if (continuationOpcode == null) {
                            throw new WebSocketException(CloseCode.ProtocolError, "Continuous frame sequence was not started.");
                        }
                        // The final fragment is added before reassembly so its bytes are included.
                        fragments.add(frame);
                        // reassemble the fragments into one complete frame
                        OpCode curOp = continuationOpcode;
                        WebSocketFrame fixedFrame = new WebSocketFrame(curOp, true, new byte[0]);
                        long totalLength = 0L;
                        for (WebSocketFrame fragment : fragments) {
                            totalLength += (long) fragment.getBinaryPayload().length;
                        }
                        // Lengths are summed as long so that fragments exceeding an int in total
                        // are rejected instead of wrapping.
                        if (totalLength < 0L || totalLength > Integer.MAX_VALUE) {
                            throw new WebSocketException(CloseCode.MessageTooBig, "Max frame length has been exceeded.");
                        }
                        // E.g. a non-final Text frame of 3 bytes, one continuation of 4 and a
                        // final continuation of 2 reassemble into a 9-byte Text frame.
                        int length = (int) totalLength;
                        byte[] payload = new byte[length];
                        int offset = 0;
                        for (WebSocketFrame fragment : fragments) {
                            System.arraycopy(fragment.getBinaryPayload(), 0, payload, offset, fragment.getBinaryPayload().length);
                            offset += fragment.getBinaryPayload().length;
                        }
                        // Setting the payload also sets the length and clears the cached text, so
                        // handleText decodes the assembled bytes instead of reusing any fragment's
                        // text.
                        fixedFrame.setBinaryPayload(payload);
                        handleText(fixedFrame);
                        // handleText catches every Throwable, so this reset is reached after each
                        // reassembled message and the next sequence starts clean.
                        continuationOpcode = null;
                        fragments.clear();
                    } else {
                        if (continuationOpcode == null) {
                            throw new WebSocketException(CloseCode.ProtocolError, "Continuous frame sequence was not started.");
                        }
                        fragments.add(frame);
                    }
                } else {
                    // A non-continuation frame that is not final starts a new sequence. The
                    // reassembled frame later takes this opcode.
                    if (continuationOpcode != null) {
                        throw new WebSocketException(CloseCode.ProtocolError, "Previous continuous frame sequence not completed.");
                    }
                    // The first fragment sets the opcode that the finished message will carry.
                    continuationOpcode = opcode;
                    fragments.clear();
                    fragments.add(frame);
                }
            }
        }
    }

    /**
     * Binary frames also arrive here and are decoded as text before parsing.
     */
    public void handleText(WebSocketFrame frame) {
        try {
            // Decoded from the payload on first use, then kept on the frame.
            String messageText = frame.getTextPayload();
            if (messageText == null) {
                return;
            }
            // plain-text heartbeat: answer "ping" with "pong" without JSON parsing
            if ("ping".equalsIgnoreCase(messageText.trim())) {
                send("pong");
                return;
            }
            // Text that is not valid JSON throws here and is only logged below, so the client gets
            // no reply.
            JSONObject msg = new JSONObject(messageText);
            String command = msg.optString("command");
            // A request without requestId gets an empty string echoed back.
            String requestId = msg.optString("requestId");
            if (command.isEmpty()) {
                return;
            }
            String phrase = handleCommand(command, msg);
            if (phrase != null) {
                JSONObject response = new JSONObject();
                response.put("type", "response");
                response.put("command", command);
                response.put("requestId", requestId);
                // The result is stored as a JSON string, so results that are themselves JSON
                // arrive at the client as escaped text, not as nested objects.
                response.put("result", phrase);
                send(response.toString());
                // after a successful subscription, push the current state right away
                if ("subscribe".equals(command) && "true".equals(phrase)) {
                    // The snapshot follows the response, so the client sees the confirmation
                    // first.
                    sendSnapshot(msg.optString("dataType"));
                }
            }
        } catch (Throwable t) {
            // Errors from parsing, commands or sending are logged and swallowed, keeping the frame
            // loop running.
            Log.w("EEGWebSocketServer", "onMessage error: " + t.getMessage());
        }
    }

    /**
     * Shares the connection lock with the close and pong replies, so a broadcast from another
     * thread cannot split a frame.
     */
    public void send(String text) throws IOException {
        // Server frames are not masked.
        WebSocketFrame frame = new WebSocketFrame(OpCode.Text, true, text);
        synchronized (this) {
            frame.write(output);
        }
    }

    /**
     * Sends the current state of the given data type to this client.
     */
    public void sendSnapshot(String dataType) {
        // Picks the stored state for the data type, wraps it in a BridgeMessage and sends it in
        // the same envelope broadcast uses.
        if (dataType == null || dataType.isEmpty()) return;
        try {
            EventType eventType = EventType.valueOf(dataType);
            Object payload;
            switch (eventType) {
                case CONNECTIVITY:
                    // The stored JSON text is parsed into a Gson element so the encoder nests it
                    // as structured JSON instead of a quoted string.
                    payload = JsonParser.parseString(server.deviceState.stateJson);
                    break;
                case CONTACT_STATE:
                    payload = server.deviceState.contactState;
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
            // Malformed stored JSON throws Gson's parse exception, which is not an
            // IllegalArgumentException and is logged by the general catch.
            send(server.encoder.toJson(new BridgeMessage(eventType, payload)));
        } catch (IllegalArgumentException e) {
            // unknown data type: nothing to send
        } catch (Throwable t) {
            Log.w("EEGWebSocketServer", "Send snapshot failed: " + t.getMessage());
        }
    }

}
