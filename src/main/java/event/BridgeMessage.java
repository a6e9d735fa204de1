package event;

/** One event pushed to the page; Gson writes it as {"type": ..., "payload": ...}. */
public record BridgeMessage(EventType type, Object payload) {
}
