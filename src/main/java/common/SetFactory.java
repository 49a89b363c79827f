package common;

import android.app.job.JobScheduler;
import android.content.Context;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> singletonSet(T element) {
        return SetsKt.setOf(element);
    }

    public static <T> Set<T> setOfAll(T[] elements) {
        return SetsKt.setOf(elements);
    }

    /**
     * The part of the push wipe its caller does not do itself: drop the stored renewal and cancel
     * the renewal job 24729.
     */
    public static void clearPushState(Context context) {
        if (!context.getSharedPreferences("encrypted_push_renewal", Context.MODE_PRIVATE).edit().clear().commit()) {
            throw new IllegalStateException("Renewal state not cleared");
        }
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(24729);
    }
}
