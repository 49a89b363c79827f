// Stand-in for kotlin.collections.MapsKt.mapOf over KeyValuePair (delegates to o7.s_2).
package app.maps;

import app.core.KeyValuePair;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    public static Map mapOf(KeyValuePair... pairs) {
        return o7.s_2.Q(pairs);
    }

    public static Map mapOfSingle(KeyValuePair pair) {
        return o7.s_2.P(pair);
    }
}
