// Stand-in for Guava's UnmodifiableListIterator (R8 name k5.e0_2).
package k5;

import java.util.ListIterator;

public abstract class e0_2 implements ListIterator {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(Object element) {
        throw new UnsupportedOperationException();
    }
}
