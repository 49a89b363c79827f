// Stand-in for kotlin.collections.EmptySet.INSTANCE.
package collections;

import java.util.Set;
import kotlin.collections.SetsKt;

public final class EmptySetHolder {
    public static final Set instance = SetsKt.emptySet();

    private EmptySetHolder() {
    }
}
