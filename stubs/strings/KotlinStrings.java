// Stand-in for kotlin.text.StringsKt.substringAfterLast(String, '.', missing).
package strings;

import kotlin.text.StringsKt;

public final class KotlinStrings {
    private KotlinStrings() {
    }

    public static String extensionOf(String text, String missing) {
        return StringsKt.substringAfterLast(text, '.', missing);
    }
}
