package app.deeplink;

import android.content.Context;

import app.adapters.MultiTypeAdapter;
import app.binding.BindingState;
import app.prefs.EncryptedPrefs;
import app.push.JobSession;
import app.push.NotificationHelperKt;
import app.push.RenewalRequest;
import app.support.SetFactory;

import io.sentry.CodecAdapter;

import java.util.concurrent.Callable;

/**
 * Is the renewal still worth sending? The job must still run, notifications be allowed, the
 * request be the stored one and still current for the stored consent and session.
 */
public final class PushRenewalCallable implements Callable<Boolean> {
    public final JobSession session;
    public final Context context;
    public final MultiTypeAdapter renewals;
    public final RenewalRequest renewal;
    public final EncryptedPrefs prefs;

    public PushRenewalCallable(JobSession session, Context context, MultiTypeAdapter renewals, RenewalRequest renewal, EncryptedPrefs prefs) {
        this.session = session;
        this.context = context;
        this.renewals = renewals;
        this.renewal = renewal;
        this.prefs = prefs;
    }

    @Override
    public final Boolean call() {
        if (!session.running || !NotificationHelperKt.isNotificationAllowed(context) || !renewals.isStored(renewal)) {
            return false;
        }
        BindingState state = new CodecAdapter(new EncryptedPrefs(context, "encrypted_push_consent", "welriza.push-consent.v1", SetFactory.of("state"), 512)).loadState();
        return renewal.isCurrent(state, SetFactory.identity(prefs), System.currentTimeMillis());
    }
}
