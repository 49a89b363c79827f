// Stand-in for Guava ImmutableList.Builder (R8-renamed).
package app.collect;

import java.util.ArrayList;
import java.util.List;

public final class ListBuilder {
    private final ArrayList<Object> items = new ArrayList<>();

    /**
     * Ignores expectedSize, which Guava uses only for presizing.
     */
    public ListBuilder(int expectedSize) {
    }

    public ListBuilder add(Object item) {
        items.add(item);
        return this;
    }

    public List<Object> build() {
        return FrozenList.copyOf(items);
    }
}
