// Stand-in for Guava Iterables/CollectPreconditions (R8-renamed); compile-only.
package app.collect;

public final class Iterables {
    private Iterables() {
    }

    public static int checkNonnegative(int value, String name) {
        if (value < 0) throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        return value;
    }

    /**
     * Always empty here; Guava applies the function lazily.
     */
    public static Iterable<Object> transform(Iterable<?> items, Object function) {
        return java.util.Collections.emptyList();
    }
}
