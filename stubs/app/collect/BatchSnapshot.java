// Stand-in for Guava ImmutableList.copyOf helpers (R8-renamed).
package app.collect;

import java.util.Arrays;
import java.util.List;

public final class BatchSnapshot {
    private BatchSnapshot() {
    }

    public static List<Object> copyOf(Object[] items) {
        return FrozenList.copyOf(Arrays.asList(items));
    }

    public static List<Object> copyOfList(List<?> items) {
        return FrozenList.copyOf(items);
    }
}
