// Stand-in layer over NanoHTTPD's WebSocket server (NanoWSD), for connections that run their own
// frame loop: start() starts it, stop() ends it. On a WebSocket upgrade it asks the subclass for
// the connection's handshake response; other requests get 404.
package websocket;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

public abstract class WebSocketServer extends NanoHTTPD {
    public static final Logger LOG = Logger.getLogger(WebSocketServer.class.getName());

    public WebSocketServer(int port) {
        super(port);
    }

    /** Starts the server; its connections have no read timeout, since a page may stay quiet. */
    @Override
    public void start() throws IOException {
        // NanoHTTPD's own start() keeps its default socket read timeout, and NanoWSD does not
        // change it.
        start(0, true);
    }

    /** Creates a connection for the upgrade request and returns its handshake response. */
    protected abstract HandshakeResponse openWebSocket(IHTTPSession handshake);

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        String upgrade = headers.get("upgrade");
        String connection = headers.get("connection");
        boolean upgradeRequested = "websocket".equalsIgnoreCase(upgrade)
                && connection != null && connection.toLowerCase().contains("upgrade");
        if (!upgradeRequested) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        if (!"13".equals(headers.get("sec-websocket-version"))) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT,
                    "Invalid Websocket-Version " + headers.get("sec-websocket-version"));
        }
        String key = headers.get("sec-websocket-key");
        if (key == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "Missing Websocket-Key");
        }
        HandshakeResponse response = openWebSocket(session);
        try {
            response.headers.put("sec-websocket-accept", NanoWSD.makeAcceptKey(key));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT,
                    "The SHA-1 Algorithm required for websockets is not available on the server.");
        }
        if (headers.containsKey("sec-websocket-protocol")) {
            response.headers.put("sec-websocket-protocol", headers.get("sec-websocket-protocol").split(",")[0]);
        }
        return response;
    }
}
