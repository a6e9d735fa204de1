/*
 * Immutable holder of a kind number and two untyped values, passed along as one object.
 */
package component;

/** A report handed to the page's listeners; kind 21 is a device error with its code and message. */
public final class ComponentRegistry {
    public final int kind;
    public final Object code;
    public final Object message;

    public ComponentRegistry(int kind, Object code, Object message) {
        this.kind = kind;
        this.code = code;
        this.message = message;
    }
}
