/*
 * Turns an anchor type from 1 to 9 into its name, for example 2 into LEFT; any other type gives
 * "null".
 */
package format;

public final class StringFormat {
    private static final String[] NAMES = {"NONE", "LEFT", "TOP", "RIGHT", "BOTTOM", "BASELINE", "CENTER", "CENTER_X", "CENTER_Y"};

    private StringFormat() {
    }

    public static String typeName(int type) {
        return type >= 1 && type <= NAMES.length ? NAMES[type - 1] : "null";
    }
}
