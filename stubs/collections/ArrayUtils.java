// Stand-in for kotlin.collections.ArraysKt (asList, listOf, plus).
package collections;

import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> List<T> asList(T[] array) {
        return ArraysKt.asList(array);
    }

    public static <T> List<T> listOf(T[] array) {
        return CollectionsKt.listOf(array);
    }

    public static byte[] plus(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
