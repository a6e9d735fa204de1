// Stand-in for the headband SDK's log helper: Android log level to the native library's level.
package logging;

public final class StringFormat {
    private StringFormat() {
    }

    public static int nativeLogLevel(int androidLevel) {
        return Math.max(0, androidLevel - 2);
    }
}
