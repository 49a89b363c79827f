// Stand-in for kotlin.collections.ArraysKt (R8 name o7.g_2).
package o7;

import java.util.List;
import kotlin.collections.ArraysKt;

public final class g_2 {
    private g_2() {
    }

    public static <T> List<T> d0(T[] array) {
        return ArraysKt.asList(array);
    }

    public static <T> List<T> o0(T[] array) {
        return ArraysKt.toList(array);
    }
}
