package app.push;

import android.app.job.JobParameters;

public final class JobSession {
    public final JobParameters params;
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    public volatile boolean running = true;
    public final CancellableRequest state = new CancellableRequest();

    // Every variant starts in the same state.
    public JobSession(JobParameters params, int variant) {
        this.params = params;
    }
}
