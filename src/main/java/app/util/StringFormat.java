/*
 * Joins the given strings in order with no separator; a null part appears as the text null.
 */
package app.util;

public final class StringFormat {
    private StringFormat() {
    }

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
