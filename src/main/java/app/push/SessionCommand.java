/*
 * One session storage request (read, write or clear) that is executed against EncryptedPrefs.
 */
package app.push;

import java.util.Set;

import app.prefs.EncryptedPrefs;

import app.sets.SetFactory;
import kotlin.jvm.internal.Intrinsics;

public final class SessionCommand {
    public static final Set VALID_ACTIONS =
            SetFactory.setOf(
                    new String[] {
                        "sessionRead", "sessionWrite", "sessionClear"
                    });
    public final String action;
    public final String key;
    public final String value;
    public final boolean resetsNonce;

    public SessionCommand(String action, String key, String value) {
        this.action = action;
        this.key = key;
        this.value = value;
        // True for a clear, or for a write of the "nonce" key.
        this.resetsNonce =
                action.equals("sessionClear")
                        || (action.equals("sessionWrite") && Intrinsics.areEqual(key, "nonce"));
    }

    /**
     * A read returns the stored value and a write returns null; both need a non-null key, and a
     * write also needs a non-null value.
     */
    public final String execute(EncryptedPrefs prefs, io.sentry.flutter.FlutterAction operation) {
        if (this.action.equals("sessionRead")) {
            String str = this.key;
            Intrinsics.checkNotNull(str);
            return prefs.read(str);
        }
        if (this.action.equals("sessionWrite")) {
            String str2 = this.key;
            Intrinsics.checkNotNull(str2);
            String str3 = this.value;
            Intrinsics.checkNotNull(str3);
            prefs.write(str2, str3);
            return null;
        }
        // Any action other than read or write is handled as a clear: operation runs first, and the
        // prefs are cleared in finally even if operation throws.
        try {
            operation.invoke();
            return null;
        } finally {
            prefs.clear();
        }
    }
}
