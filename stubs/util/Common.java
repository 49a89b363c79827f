// Stand-in for a runCatching leftover (reportError swallows) and media3 Util.toUpperInvariant.
package util;

import java.util.Locale;

public final class Common {
    private Common() {
    }

    public static void reportError(Throwable error) {
        x0.d_2.n(error);
    }

    public static String upperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }
}
