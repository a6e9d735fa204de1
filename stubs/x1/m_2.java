// Stand-in: the 101 response of a WebSocket handshake. Once sent, the connection is open and every
// frame read goes to its handleFrame until it leaves state 3; then the connection is closed. A
// protocol error is answered with a close frame carrying its code.
package x1;

import app.eeg.server.EegWebSocketConnection;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class m_2 extends NanoHTTPD.Response {
    public final EegWebSocketConnection connection;
    public final f_2 j = new f_2();

    public m_2(EegWebSocketConnection connection) {
        super(Status.SWITCH_PROTOCOL, null, (InputStream) null, 0);
        this.connection = connection;
    }

    @Override
    protected void send(OutputStream out) {
        for (Map.Entry<String, String> header : j.entrySet()) {
            addHeader(header.getKey(), header.getValue());
        }
        connection.output = out;
        connection.state = 2;
        super.send(out);
        connection.state = 3;
        try {
            while (connection.state == 3) {
                connection.handleFrame(q_2.read(connection.input));
            }
        } catch (n_2 e) {
            try {
                o_2 reply = o_2.of(e.code, e.getMessage());
                synchronized (connection) {
                    reply.d(out);
                }
            } catch (IOException ignored) {
                // the peer is gone
            }
        } catch (IOException e) {
            r_2.i.fine("connection ended: " + e.getMessage());
        } finally {
            connection.close();
        }
    }
}
