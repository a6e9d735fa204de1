// Stand-in: a WebSocket protocol error with its close code (a 1-based index of NanoWSD's codes).
package x1;

import java.io.IOException;

public final class n_2 extends IOException {
    public final int code;

    public n_2(int code, String reason) {
        super(reason);
        this.code = code;
    }
}
