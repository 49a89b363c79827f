// Stand-in for Guava's ImmutableList (R8 name k5.g0_2).
package k5;

import java.util.AbstractList;

public abstract class g0_2 extends AbstractList {
    /** The empty list. */
    public static final g0_2 k = new v0_2(new Object[0]);

    /** ImmutableList.of(element). */
    public static v0_2 o(Object element) {
        if (element == null) throw new NullPointerException();
        return new v0_2(new Object[] { element });
    }

    @Override
    public abstract e0_2 listIterator(int index);
}
