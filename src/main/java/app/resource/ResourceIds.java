package app.resource;

/** Resource id array. */
public abstract class ResourceIds {
    /**
     * One-entry array holding a single resource id value.
     */
    public static final int[] ids = new int[]{ 2130903090 };
}
