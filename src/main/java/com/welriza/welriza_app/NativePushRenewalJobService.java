/*
 * Works like the main push job service, with JobSession kind 1, DispatchTask kind 7 and
 * JobFinishRunnable kind 1. Starting a job cancels the previous session, and the returned true
 * keeps the job open. A stop request cancels the session only when its job id matches the current
 * one. onDestroy cancels whatever session remains.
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

public final class NativePushRenewalJobService extends JobService {
  public JobSession currentJob;

  @Override
  public final boolean onStartJob(JobParameters parameters) {
    JobSession job = new JobSession(parameters, 1);
    JobSession previous = currentJob;
    if (previous != null) {
      previous.running = false;
      previous.state.cancel();
    }
    currentJob = job;
    Context context = getApplicationContext();
    // A refused submission posts the result immediately, with success and reschedule both true.
    try { IoExecutors.executor.execute(new DispatchTask(job, context, this, 7)); }
    catch (RejectedExecutionException ignored) { postJobResult(job, true, true); }
    return true;
  }

  @Override
  public final boolean onStopJob(JobParameters parameters) {
    JobSession job = currentJob;
    if (job != null && job.params != null && job.params.getJobId() == parameters.getJobId()) {
      job.running = false;
      job.state.cancel();
      currentJob = null;
    }
    return true;
  }

  public final void postJobResult(JobSession job, boolean success, boolean wantsReschedule) {
    new Handler(Looper.getMainLooper())
        .post(new JobFinishRunnable(this, job, success, wantsReschedule, 1));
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
