// Stand-in for kotlin.text.StringsKt (R8 name k8.g_2).
package k8;

import java.util.ArrayList;
import java.util.List;
import kotlin.text.StringsKt;

public final class g_2 {
    private g_2() {
    }

    public static ArrayList T(int size, CharSequence text) {
        return new ArrayList(StringsKt.chunked(text, size));
    }

    public static boolean V(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean c0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static List i0(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static String m0(int n, String text) {
        return StringsKt.take(text, n);
    }

    public static CharSequence n0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
