// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault (R8 name o7.j_2).
package o7;

import kotlin.collections.CollectionsKt;

public final class j_2 {
    private j_2() {
    }

    public static int m0(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
