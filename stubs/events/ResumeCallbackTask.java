// Stand-in for a Sentry activity-resume runnable (R8-renamed); compile-only.
package events;

import io.sentry.android.core.c2_2;

import java.lang.ref.WeakReference;

public class ResumeCallbackTask implements Runnable {
    public ResumeCallbackTask(c2_2 tracker, int kind, WeakReference activityRef) {
    }

    @Override
    public void run() {
    }
}
