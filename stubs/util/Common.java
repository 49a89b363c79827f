// Stand-in for a runCatching leftover (reportError swallows) and media3 Util.toUpperInvariant.
package util;

import java.util.Locale;
import kotlin.ResultKt;

public final class Common {
    private Common() {
    }

    public static void reportError(Throwable error) {
        ResultKt.createFailure(error);
    }

    public static String upperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }
}
