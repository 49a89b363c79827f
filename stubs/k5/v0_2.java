// Stand-in for Guava's RegularImmutableList (R8 name k5.v0_2), backed by an array.
package k5;

public final class v0_2 extends g0_2 {
    /** The empty list. */
    public static final v0_2 n = new v0_2(new Object[0]);

    public final Object[] elements;
    /** Size. */
    public final int m;

    public v0_2(Object[] elements) {
        // Copies the array, whereas Guava's RegularImmutableList keeps the array it is given.
        this.elements = elements.clone();
        this.m = elements.length;
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= m) throw new IndexOutOfBoundsException(String.valueOf(index));
        return elements[index];
    }

    @Override
    public int size() {
        return m;
    }

    @Override
    public e0_2 listIterator(int index) {
        if (index < 0 || index > m) throw new IndexOutOfBoundsException(String.valueOf(index));
        return new e0_2() {
            int position = index;

            @Override
            public boolean hasNext() {
                return position < m;
            }

            @Override
            public Object next() {
                if (position >= m) throw new java.util.NoSuchElementException();
                return elements[position++];
            }

            @Override
            public boolean hasPrevious() {
                return position > 0;
            }

            @Override
            public Object previous() {
                if (position <= 0) throw new java.util.NoSuchElementException();
                return elements[--position];
            }

            @Override
            public int nextIndex() {
                return position;
            }

            @Override
            public int previousIndex() {
                return position - 1;
            }
        };
    }
}
