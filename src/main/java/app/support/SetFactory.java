package app.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import app.adapters.MultiTypeAdapter;
import app.binding.BindingState;
import app.prefs.EncryptedPrefs;
import app.push.InboxStore;
import app.push.NativePushIdentity;
import app.push.NotificationHelperKt;
import app.push.QueuedPush;

import com.welriza.welriza_app.NativePushRenewalJobService;

import io.sentry.CodecAdapter;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> of(T element) {
        return SetsKt.setOf(element);
    }

    /**
     * Schedules or cancels the inbox and renewal jobs to match the stored consent.
     */
    public static void refreshJobs(Context context) {
        BindingState state = new CodecAdapter(new EncryptedPrefs(context, "encrypted_push_consent", "welriza.push-consent.v1", of("state"), 512)).loadState();
        NativePushIdentity identity = identity(new EncryptedPrefs(context));
        long now = System.currentTimeMillis();
        boolean allowed = NotificationHelperKt.isNotificationAllowed(context);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The inbox job is due while an entry can still be shown, the renewal job while a renewal waits.
        boolean inboxDue = false;
        for (QueuedPush push : inbox(context).readRecords()) {
            inboxDue |= push.canRetry(state, identity, now);
        }
        if (allowed && inboxDue) {
            NotificationHelperKt.scheduleJob(context);
        } else {
            scheduler.cancel(24728);
        }
        if (allowed && renewals(context).pendingRenewal(state, identity, now) != null) {
            if (scheduler.getPendingJob(24729) == null) {
                scheduler.schedule(new JobInfo.Builder(24729, new ComponentName(context, NativePushRenewalJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                        .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
            }
        } else {
            scheduler.cancel(24729);
        }
    }

    /**
     * Applies newly confirmed preferences, then refreshes the jobs.
     */
    public static void applyConsent(Context context, BindingState state) {
        NativePushIdentity identity = identity(new EncryptedPrefs(context));
        long now = System.currentTimeMillis();
        // Queued pushes of types no longer allowed go, and a renewal made for other consent resets.
        inbox(context).pruneExpired(state, identity, now);
        renewals(context).maybeRenew(state, identity, now);
        refreshJobs(context);
    }

    /**
     * The session identity, or null without both nonce and cookies.
     */
    public static NativePushIdentity identity(EncryptedPrefs session) {
        String nonce = session.read("nonce");
        String cookies = nonce == null ? null : session.read("cookies");
        return cookies == null ? null : new NativePushIdentity(nonce, 1, cookies);
    }

    private static InboxStore inbox(Context context) {
        return new InboxStore(new EncryptedPrefs(context, "encrypted_push_inbox", "welriza.push-inbox.v1", of("inbox"), 131072));
    }

    private static MultiTypeAdapter renewals(Context context) {
        return new MultiTypeAdapter(6, new EncryptedPrefs(context, "encrypted_push_renewal", "welriza.push-renewal.v1", of("renewal"), 16384));
    }
}
