// Stand-in for kotlin.collections.SetsKt (R8 name a.a_2), plus the app's fixed-length hex test w.
package a;

import java.util.Set;
import kotlin.collections.SetsKt;

public final class a_2 {
    private a_2() {
    }

    public static <T> Set<T> J(T element) {
        return SetsKt.setOf(element);
    }

    @SafeVarargs
    public static <T> Set<T> K(T... elements) {
        return SetsKt.setOf(elements);
    }

    /** True when text has exactly length chars, each in [0-9a-f]. */
    public static boolean w(int length, String text) {
        return app.sets.SetFactory.hasValidFormat(length, text);
    }
}
