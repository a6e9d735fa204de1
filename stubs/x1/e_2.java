// Stand-in: the WebSocket handshake request; c is its input stream.
package x1;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.InputStream;

public final class e_2 {
    public final NanoHTTPD.IHTTPSession session;
    public final BufferedInputStream c;

    public e_2(NanoHTTPD.IHTTPSession session) {
        this.session = session;
        InputStream in = session.getInputStream();
        this.c = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
    }
}
