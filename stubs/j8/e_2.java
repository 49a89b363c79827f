// Stand-in for kotlin.sequences.SequencesKt (R8 name j8.e_2).
package j8;

import java.util.Iterator;
import java.util.Set;
import kotlin.sequences.SequencesKt;

public final class e_2 {
    private e_2() {
    }

    public static <T> d_2<T> O(Iterator<? extends T> iterator) {
        return new a_2<T>(SequencesKt.asSequence(iterator));
    }

    public static <T> Set<T> Q(d_2<? extends T> sequence) {
        return SequencesKt.toSet(sequence);
    }
}
