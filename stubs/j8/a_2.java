// Stand-in for kotlin.sequences.ConstrainedOnceSequence (R8 name j8.a_2): iterable once.
package j8;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.sequences.Sequence;

public final class a_2<T> implements d_2<T> {
    private final AtomicReference<Sequence<T>> sequence;

    public a_2(Sequence<T> sequence) {
        this.sequence = new AtomicReference<>(sequence);
    }

    @Override
    public Iterator<T> iterator() {
        Sequence<T> current = sequence.getAndSet(null);
        if (current == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return current.iterator();
    }
}
