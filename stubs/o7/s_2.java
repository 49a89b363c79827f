// Stand-in for kotlin.collections.MapsKt over n7.d_2 pairs (R8 name o7.s_2).
package o7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class s_2 {
    private s_2() {
    }

    private static Pair<Object, Object> pair(n7.d_2 pair) {
        return new Pair<>(pair.j, pair.k);
    }

    public static Map P(n7.d_2 pair) {
        return MapsKt.mapOf(pair(pair));
    }

    public static Map Q(n7.d_2... pairs) {
        Pair[] converted = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            converted[i] = pair(pairs[i]);
        }
        return MapsKt.mapOf(converted);
    }

    public static LinkedHashMap R(Map first, Map second) {
        return (LinkedHashMap) MapsKt.plus(first, second);
    }

    public static Map T(Iterable pairs) {
        List<Pair<Object, Object>> converted = new ArrayList<>();
        for (Object pair : pairs) {
            converted.add(pair((n7.d_2) pair));
        }
        return MapsKt.toMap(converted);
    }

    public static Map U(Map map) {
        return MapsKt.toMap(map);
    }
}
