// Stand-in: WebSocket opcodes, as NanoWSD names them.
package x1;

public enum p_2 {
    Continuation, Text, Binary, Close, Ping, Pong
}
