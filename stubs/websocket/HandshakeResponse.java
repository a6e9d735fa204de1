// Stand-in: the 101 response of a WebSocket handshake. Once sent, the connection is open and every
// frame read goes to its handleFrame until it leaves state 3; then the connection is closed. A
// protocol error is answered with a close frame carrying its code.
package websocket;

import app.eeg.server.EegWebSocketConnection;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD.WebSocketException;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HandshakeResponse extends NanoHTTPD.Response {
    public final EegWebSocketConnection connection;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public HandshakeResponse(EegWebSocketConnection connection) {
        super(Status.SWITCH_PROTOCOL, null, (InputStream) null, 0);
        this.connection = connection;
    }

    @Override
    protected void send(OutputStream out) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            addHeader(header.getKey(), header.getValue());
        }
        connection.output = out;
        connection.state = 2;
        super.send(out);
        connection.state = 3;
        try {
            while (connection.state == 3) {
                connection.handleFrame(WebSocketFrame.read(connection.input));
            }
        } catch (WebSocketException e) {
            try {
                WebSocketFrame reply = new WebSocketFrame.CloseFrame(e.getCode(), e.getReason());
                synchronized (connection) {
                    reply.write(out);
                }
            } catch (IOException ignored) {
                // the peer is gone
            }
        } catch (IOException e) {
            WebSocketServer.LOG.fine("connection ended: " + e.getMessage());
        } finally {
            connection.close();
        }
    }
}
