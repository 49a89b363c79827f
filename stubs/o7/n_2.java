// Stand-in for kotlin.collections.CollectionsKt.addAll (R8 name o7.n_2).
package o7;

import java.util.Collection;
import kotlin.collections.CollectionsKt;

public final class n_2 {
    private n_2() {
    }

    public static <T> boolean n0(Collection<? super T> collection, Iterable<? extends T> elements) {
        return CollectionsKt.addAll(collection, elements);
    }
}
