// Stand-in for kotlin.text.StringsKt (isBlank, contains, split).
package app.text;

import java.util.List;
import kotlin.text.StringsKt;

public final class KotlinStrings {
    private KotlinStrings() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean contains(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static List<String> split(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
