// Stand-in for kotlin.collections.EmptyMap (R8 name o7.q_2); j = emptyMap().
package o7;

import java.util.Map;
import kotlin.collections.MapsKt;

public final class q_2 {
    public static final Map j = MapsKt.emptyMap();

    private q_2() {
    }
}
