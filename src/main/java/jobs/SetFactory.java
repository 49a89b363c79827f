package jobs;

import android.content.Context;

import app.push.NotificationHelperKt;

public final class SetFactory {
    private SetFactory() {
    }

    /**
     * Schedules the inbox job 24728 unless it is already pending.
     */
    public static void schedule(Context context) {
        NotificationHelperKt.scheduleJob(context);
    }
}
