package solver;

public final class AnchorTypeUtils {
    /**
     * Anchor types 1 to 9 (none, left, top, right, bottom, baseline, center, center x, center y)
     * to their cases 0 to 8; any other type has no case.
     */
    private static final int[] CASES = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8};

    private AnchorTypeUtils() {
    }

    public static int getType(int type) {
        // Example: type 3 returns CASES[3] = 2. Type 0, negative types and types above 9 return
        // -1.
        return type >= 0 && type < CASES.length ? CASES[type] : -1;
    }
}
