package app.push;

import android.content.Context;

import app.binding.BindingState;
import app.prefs.EncryptedPrefs;
import app.sets.SetFactory;
import io.sentry.CodecAdapter;

import java.util.concurrent.Callable;

/**
 * Kind 3 (the only kind used): may an incoming push message be handled? Notifications must be
 * allowed, a binding stored and a session (nonce and cookies) present.
 */
public final class PushReadyCheck implements Callable<Boolean> {
    public final int kind;
    public final Object target;

    public PushReadyCheck(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Boolean call() {
        Context context = ((Context) target).getApplicationContext();
        if (!NotificationHelperKt.isNotificationAllowed(context)) {
            return false;
        }
        BindingState state = new CodecAdapter(new EncryptedPrefs(context, "encrypted_push_consent", "welriza.push-consent.v1", SetFactory.setOf(new String[]{"state"}), 512)).loadState();
        if (state == null || state.binding == null) {
            return false;
        }
        EncryptedPrefs session = new EncryptedPrefs(context);
        return session.read("nonce") != null && session.read("cookies") != null;
    }
}
