// Stand-in for Guava ImmutableList (R8-renamed); an unmodifiable copy.
package app.collect;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class FrozenList<E> extends AbstractList<E> {
    private final List<E> items;

    private FrozenList(List<E> items) {
        this.items = items;
    }

    /**
     * Accepts null elements, unlike Guava, which throws.
     */
    public static <E> FrozenList<E> copyOf(List<? extends E> list) {
        return new FrozenList<>(new ArrayList<E>(list));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
