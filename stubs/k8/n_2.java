// Stand-in for kotlin.text.StringsKt.toLongOrNull (R8 name k8.n_2).
package k8;

import kotlin.text.StringsKt;

public final class n_2 {
    private n_2() {
    }

    public static Long P(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
