/*
 * Finishes a job session for one of two JobService types and may queue another dispatch. Mode 0
 * handles NativePushJobService and queues DispatchRunnable mode 6; any other mode handles
 * NativePushRenewalJobService and queues mode 7. Both branches follow one rule: act only while the
 * session is still the service's currentJob and still marked running.
 */
package app.push;

import android.app.job.JobService;

import com.welriza.welriza_app.NativePushJobService;
import com.welriza.welriza_app.NativePushRenewalJobService;

import app.push.work.DispatchRunnable;

import java.util.concurrent.RejectedExecutionException;

public final class JobFinishRunnable implements Runnable {
    public final int mode;
    public final JobService service;
    public final Object job;
    public final boolean wantsRetry;
    public final boolean reschedule;

    public JobFinishRunnable(JobService service, Object job, boolean wantsRetry, boolean reschedule, int mode) {
        this.mode = mode;
        this.service = service;
        this.job = job;
        this.wantsRetry = wantsRetry;
        this.reschedule = reschedule;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                NativePushJobService nativePushJobService = (NativePushJobService) this.service;
                JobSession pushConfig = (JobSession) this.job;
                boolean retry = this.wantsRetry;
                boolean dispatchAgain = this.reschedule;
                // running and currentJob are cleared before jobFinished, so a later runnable for
                // the same session finds the check false and does nothing.
                if (nativePushJobService.currentJob == pushConfig && pushConfig.running) {
                    pushConfig.running = false;
                    nativePushJobService.currentJob = null;
                    nativePushJobService.jobFinished(pushConfig.params, retry);
                    // A follow-up dispatch is queued only when the job is not asking for a retry
                    // and reschedule is set. A rejected submission is ignored, leaving the job
                    // finished with no follow-up.
                    if (!retry && dispatchAgain) {
                        try {
                            IoExecutors.executor.execute(new DispatchRunnable(6, nativePushJobService));
                        } catch (RejectedExecutionException unused) {
                        }
                    }
                    break;
                }
                break;
            default:
                NativePushRenewalJobService nativePushRenewalJobService = (NativePushRenewalJobService) this.service;
                JobSession pushConfig2 = (JobSession) this.job;
                boolean retry2 = this.wantsRetry;
                boolean dispatchAgain2 = this.reschedule;
                // Same check-then-clear sequence as mode 0, applied to the renewal service's
                // fields.
                if (nativePushRenewalJobService.currentJob == pushConfig2 && pushConfig2.running) {
                    pushConfig2.running = false;
                    nativePushRenewalJobService.currentJob = null;
                    nativePushRenewalJobService.jobFinished(pushConfig2.params, retry2);
                    if (!retry2 && dispatchAgain2) {
                        try {
                            IoExecutors.executor.execute(new DispatchRunnable(7, nativePushRenewalJobService));
                        } catch (RejectedExecutionException unused2) {
                        }
                    }
                    break;
                }
                break;
        }
    }
}
