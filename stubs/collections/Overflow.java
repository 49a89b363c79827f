// Stand-in for kotlin.collections.CollectionsKt.throwIndexOverflow().
package collections;

import kotlin.collections.CollectionsKt;

public final class Overflow {
    private Overflow() {
    }

    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }
}
