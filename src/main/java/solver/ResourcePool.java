package solver;

/** A solver variable of one kind, reused across solves. */
public final class ResourcePool {
    public final int kind;
    public int id = -1;
    public float value;

    public ResourcePool(int kind) {
        this.kind = kind;
    }

    /**
     * Resets id to -1 and value to 0 but keeps kind, so the object can be reused in a new solve.
     */
    public void clear() {
        id = -1;
        value = 0.0F;
    }
}
