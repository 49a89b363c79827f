// Stand-in for kotlin.collections.EmptyList (R8 name o7.p_2); j = emptyList().
package o7;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class p_2 {
    public static final List j = CollectionsKt.emptyList();

    private p_2() {
    }
}
