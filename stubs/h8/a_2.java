// Stand-in for kotlin.ranges.IntRange (R8 name h8.a_2).
package h8;

import java.util.Iterator;
import kotlin.ranges.IntRange;

public final class a_2 implements Iterable<Integer> {
    private final IntRange range;

    public a_2(IntRange range) {
        this.range = range;
    }

    @Override
    public Iterator<Integer> iterator() {
        return range.iterator();
    }
}
