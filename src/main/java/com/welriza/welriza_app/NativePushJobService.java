/*
 * Runs a push job on the shared IO executor. onStartJob cancels any earlier session, records a new
 * JobSession of kind 0 and queues DispatchTask kind 6. It returns true, which keeps the job open
 * until it is finished. postJobResult hands the outcome to JobFinishRunnable on the main thread.
 * onStopJob and onDestroy cancel the current session.
 */
package com.welriza.welriza_app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.RejectedExecutionException;

import app.task.DispatchTask;

import app.push.IoExecutors;
import app.push.JobFinishRunnable;
import app.push.JobSession;

public final class NativePushJobService extends JobService {
  public JobSession currentJob;

  @Override
  public final boolean onStartJob(JobParameters parameters) {
    JobSession job = new JobSession(parameters, 0);
    JobSession previous = currentJob;
    if (previous != null) {
      previous.running = false;
      previous.state.cancel();
    }
    currentJob = job;
    Context context = getApplicationContext();
    try {
      IoExecutors.executor.execute(
          new DispatchTask(job, context, this, 6));
    } catch (RejectedExecutionException exception) {
      // If the executor refuses the task, the result is posted at once with success and reschedule
      // both true.
      postJobResult(job, true, true);
    }
    return true;
  }

  @Override
  public final boolean onStopJob(JobParameters parameters) {
    JobSession job = currentJob;
    // Only a stop for the current job's id cancels the session; a stop with another id leaves it
    // running. Returning true asks the system to reschedule.
    if (job != null && job.params != null && job.params.getJobId() == parameters.getJobId()) {
      job.running = false;
      job.state.cancel();
      currentJob = null;
    }
    return true;
  }

  public final void postJobResult(JobSession job, boolean success, boolean wantsReschedule) {
    new Handler(Looper.getMainLooper())
        .post(new JobFinishRunnable(this, job, success, wantsReschedule, 0));
  }

  @Override
  public final void onDestroy() {
    JobSession job = currentJob;
    if (job != null) {
      job.running = false;
      job.state.cancel();
    }
    currentJob = null;
    super.onDestroy();
  }
}
