/*
 * Opens a plain socket, performs the WebSocket upgrade handshake by hand in the constructor, and
 * then reads and writes frames with NanoWSD's WebSocketFrame. Messages are JSON objects. command
 * sends a request tagged r-<command>, and result waits for the response carrying that tag. event,
 * json and subscribeAll skip or consume messages they do not want. Every read is bounded by a five
 * second socket timeout, which silentFor shortens only for its own call.
 */
package com.calrovo.treeofmind;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.OpCode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** A WebSocket client on 127.0.0.1 that sends masked frames, as a browser does. */
public final class WsClient implements Closeable {
    public final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public WsClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Five seconds bounds every read, so a missing reply fails with a timeout instead of
        // hanging the test.
        socket.setSoTimeout(5000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line that ends the headers, so no byte of a
        // following frame is taken into head.
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        // Any status other than 101 means the server refused the upgrade.
        if (!head.toString(StandardCharsets.US_ASCII).startsWith("HTTP/1.1 101")) {
            throw new IOException("no upgrade: " + head);
        }
    }

    public void frame(OpCode opCode, boolean fin, byte[] payload) throws IOException {
        WebSocketFrame frame = new WebSocketFrame(opCode, fin, payload);
        // RFC 6455 requires client-to-server frames to be masked; a fixed key keeps the sent bytes
        // the same on every run.
        frame.setMaskingKey(new byte[]{1, 2, 3, 4});
        frame.write(out);
    }

    public void send(String text) throws IOException {
        frame(OpCode.Text, true, text.getBytes(StandardCharsets.UTF_8));
    }

    public void command(String command, String extra) throws IOException {
        // Built by concatenation with no escaping, so command must contain no quotes and extra
        // must be empty or start with a comma followed by valid JSON members.
        send("{\"command\":\"" + command + "\",\"requestId\":\"r-" + command + "\"" + extra + "}");
    }

    public WebSocketFrame read() throws IOException {
        return WebSocketFrame.read(in);
    }

    public JsonObject json() throws IOException {
        // Expects the next frame to be a text frame holding a JSON object.
        return JsonParser.parseString(read().getTextPayload()).getAsJsonObject();
    }

    /** The result of the next response, which must answer the command; events before it are passed over. */
    public String result(String command) throws IOException {
        // Skips events until a message of type response arrives, then requires its command and
        // requestId to match; result is read as a string.
        JsonObject response = event("response");
        if (!command.equals(response.get("command").getAsString())
                || !("r-" + command).equals(response.get("requestId").getAsString())
                || !"response".equals(response.get("type").getAsString())) {
            throw new AssertionError("unexpected " + response);
        }
        return response.get("result").getAsString();
    }

    /** Subscribes to every event type, consuming the answers and snapshots. */
    public void subscribeAll() throws IOException {
        for (event.EventType type : event.EventType.values()) {
            command("subscribe", ",\"dataType\":\"" + type + "\"");
        }
        // Sends one subscribe per event type, then counts responses until all have answered;
        // snapshot messages in between are read and dropped.
        int answers = 0;
        while (answers < event.EventType.values().length) {
            answers += "response".equals(json().get("type").getAsString()) ? 1 : 0;
        }
    }

    /** The next event of the type; events of other types before it are passed over. */
    public JsonObject event(String type) throws IOException {
        while (true) {
            JsonObject message = json();
            // A message without a type is compared as null and skipped; if nothing matches, the
            // socket timeout ends the loop with an exception.
            if (type.equals(message.has("type") ? message.get("type").getAsString() : null)) {
                return message;
            }
        }
    }

    /** True when nothing arrives within the time. */
    public boolean silentFor(int millis) throws IOException {
        socket.setSoTimeout(millis);
        try {
            // Any arriving byte, or end of stream, gives false. That byte is consumed, so the
            // stream is mid-frame afterwards and should not be read again.
            in.read();
            return false;
        } catch (SocketTimeoutException e) {
            return true;
        } finally {
            socket.setSoTimeout(5000);
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
