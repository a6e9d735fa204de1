// Stand-in: a WebSocket frame (a opcode, b fin, c mask, d payload, e length, f text), coded by
// NanoWSD's WebSocketFrame.
package x1;

import fi.iki.elonen.NanoWSD.WebSocketException;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class q_2 {
    public static final Charset g = StandardCharsets.UTF_8;

    public p_2 a;
    public boolean b;
    public byte[] c;
    public byte[] d;
    public int e;
    public String f;

    public q_2() {
    }

    public q_2(p_2 opcode, boolean fin) {
        this.a = opcode;
        this.b = fin;
    }

    public q_2(p_2 opcode, byte[] payload) {
        this.a = opcode;
        this.b = true;
        this.d = payload;
        this.e = payload.length;
    }

    /** Reads one frame; a protocol error becomes an n_2 with its close code. */
    public static q_2 read(InputStream in) throws IOException {
        WebSocketFrame frame;
        try {
            frame = WebSocketFrame.read(in);
        } catch (WebSocketException e) {
            throw new n_2(e.getCode().ordinal() + 1, e.getReason());
        }
        q_2 result;
        if (frame instanceof WebSocketFrame.CloseFrame close) {
            o_2 closeFrame = new o_2(p_2.Close, frame.getBinaryPayload());
            closeFrame.h = close.getCloseCode() == null ? 0 : close.getCloseCode().ordinal() + 1;
            closeFrame.i = close.getCloseReason() == null ? "" : close.getCloseReason();
            result = closeFrame;
        } else {
            result = new q_2(p_2.valueOf(frame.getOpCode().name()), frame.getBinaryPayload());
        }
        result.b = frame.isFin();
        result.c = frame.getMaskingKey();
        return result;
    }

    public void d(OutputStream out) throws IOException {
        byte[] payload = d != null ? d : new byte[0];
        new WebSocketFrame(WebSocketFrame.OpCode.valueOf(a.name()), b, payload).write(out);
    }
}
