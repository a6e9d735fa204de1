// Stand-in: close code index (1-based, in NanoWSD's CloseCode order) to its number.
package B;

import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

public final class b_2 {
    private b_2() {
    }

    public static int f(int index) {
        return CloseCode.values()[index - 1].getValue();
    }
}
