// Stand-in for kotlin.collections.CollectionsKt (listOf, throwIndexOverflow) (R8 name o7.i_2).
package o7;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class i_2 {
    private i_2() {
    }

    @SafeVarargs
    public static <T> List<T> j0(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static void l0() {
        CollectionsKt.throwIndexOverflow();
    }
}
