/*
 * Runnable that picks one of six jobs by kind j: an orientation breadcrumb (0), trimming of replay
 * segments before a cutoff (1), an update manifest fetch or release download (2), opening a
 * finished native download (3), resolving the stored account binding (4), and posting a replay
 * snapshot (any other kind). The long k and the objects l and m are cast differently in each
 * branch, so constructor arguments must match the kind. Kinds 3 and 4 do their work on the calling
 * thread and hand results to the activity's UI thread. Failures in 2, 3 and 4 are caught and
 * turned into a published state or callback, not rethrown.
 */
package io.sentry.android.core;

import android.content.res.Configuration;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import common.Constants;

import errors.ErrorLog;

import events.SessionSnapshot;
import events.SnapshotAction;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.replay.ReplayCache;
import io.sentry.rrweb.RRWebEvent;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.functions.Function2;

import app.push.AppUpdater;
import app.push.BridgeCompletionTask;
import app.push.DownloadBindReply;
import app.push.DownloadCallback;
import app.push.NativeDownloadBridge;
import app.push.NativeDownloadRecord;
import app.push.ReleaseInfo;
import app.push.ResultCallback;

import replay.ReplayTask;

import settings.ScheduleSettings;

import task.TaskContext;
import task.TaskRunner;

import app.util.AppUtils;

import app.push.work.DispatchRunnable;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.reflect.KProperty;
import kotlin.text.Charsets;

/** Runs one of several tasks; the task is selected by {@link #j}. */
public final class c0_2 implements Runnable {
  /**
   * Depending on kind this is a timestamp, a watchdog id, a download token, a task id or a token
   * holder.
   */
  public final long k;
  public final Object l;
  public final Object m;
  public final int j;

  /**
   * Fixes kind 1: l is the recorder, m a callback invoked with the replay cache and when.
   */
  public c0_2(io.sentry.android.replay.capture.h_2 recorder, Function2 callback, long when) {
    this.j = 1;
    this.l = recorder;
    this.m = callback;
    this.k = when;
  }

  @Override
  public void run() {
    switch (j) {
      case 0:
        {
          AppComponentsBreadcrumbsIntegration integration = (AppComponentsBreadcrumbsIntegration) l;
          long time = k;
          Configuration configuration = (android.content.res.Configuration) m;
          // Nothing is recorded when integration.k is null.
          if (integration.k != null) {
            io.sentry.protocol.e_2 orientation = null;
            // Orientation is read from current resources, not from the passed configuration; 1
            // maps to portrait, 2 to landscape, and any other value gives "undefined".
            int value = integration.j.getResources().getConfiguration().orientation;
            if (value == 1) {
              orientation = io.sentry.protocol.e_2.PORTRAIT;
            } else if (value == 2) {
              orientation = io.sentry.protocol.e_2.LANDSCAPE;
            }
            String position =
                orientation != null ? orientation.name().toLowerCase(Locale.ROOT) : "undefined";
            Breadcrumb breadcrumb = new Breadcrumb(time);
            breadcrumb.setType("navigation");
            breadcrumb.setCategory("device.orientation");
            breadcrumb.setData("position", position);
            breadcrumb.setLevel(SentryLevel.INFO);
            Hint hint = new Hint();
            // The configuration travels in the hint, not in the breadcrumb data.
            hint.set("android:configuration", configuration);
            integration.k.addBreadcrumb(breadcrumb, hint);
          }
          break;
        }
      case 1:
        {
          io.sentry.android.replay.capture.h_2 recorder =
              (io.sentry.android.replay.capture.h_2) l;
          Function2 callback = (Function2) m;
          long when = k;
          ReplayCache cache = recorder.i;
          if (cache != null) {
            // The callback runs before cache.z is called with the cutoff.
            callback.invoke(cache, when);
          }
          // Cutoff is y.c() minus the configured error replay duration; for example 100000 minus
          // 30000 gives 70000.
          long cutoff =
              recorder.y.c() - recorder.w.getSessionReplay().getErrorReplayDuration();
          String newPath = null;
          cache = recorder.i;
          if (cache != null) {
            newPath = cache.z(cutoff);
          }
          io.sentry.android.replay.capture.b_2 state = recorder.m;
          KProperty property = io.sentry.android.replay.capture.d_2.v[2];
          Intrinsics.checkNotNullParameter(property, "property");
          // getAndSet swaps in one step, so the follow-up task is built only when the stored path
          // changes; equal values, both null included, skip it.
          Object oldPath = state.b.getAndSet(newPath);
          if (!Intrinsics.areEqual(oldPath, newPath)) {
            io.sentry.android.replay.capture.a_2 task =
                new io.sentry.android.replay.capture.a_2(oldPath, newPath, state.d, 3);
            io.sentry.android.replay.capture.d_2 strategy = state.c;
            SentryOptions options = strategy.a;
            // When the checker's c() is true the task goes to strategy.e; otherwise it runs
            // inline, and any Throwable is logged at ERROR, not propagated.
            if (options.getThreadChecker().c()) {
              strategy.e.submit(
                  new io.sentry.android.replay.util.h_2(
                      new androidx.lifecycle.x(12, task), "CaptureStrategy.runInBackground"));
            } else {
              try {
                task.invoke();
              } catch (Throwable error) {
                options
                    .getLogger()
                    .K(
                        SentryLevel.ERROR,
                        "Failed to execute task CaptureStrategy.runInBackground",
                        error);
              }
            }
          }
          ArrayList segs = recorder.z;
          Ref.BooleanRef changed = new Ref.BooleanRef();
          // changed is passed into the removal predicate; the renumbering below runs only if it
          // ends up true.
          CollectionsKt.removeAll(
              segs, new io.sentry.android.replay.k_2(cutoff, recorder, changed, 1));
          // renumber the remaining segments when some were dropped
          if (changed.element) {
            int idx = 0;
            for (Object segment : segs) {
              int next = idx + 1;
              // idx goes negative only after int overflow, which throws.
              if (idx < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
              }
              io.sentry.android.replay.capture.k_2 seg =
                  (io.sentry.android.replay.capture.k_2) segment;
              // Survivors are renumbered from 0 in list order, and their p_2 events get the same
              // index; for example, segments 2, 3, 4 become 0, 1, 2.
              seg.a.setSegmentId(idx);
              Iterable events = seg.b.getPayload();
              if (events != null) {
                for (RRWebEvent evt : (Iterable<RRWebEvent>) events) {
                  if (evt instanceof io.sentry.rrweb.p_2) {
                    ((io.sentry.rrweb.p_2) evt).k = idx;
                  }
                }
              }
              idx = next;
            }
          }
          break;
        }
      case 2:
        {
          AppUpdater updater = (AppUpdater) m;
          ReleaseInfo release = (ReleaseInfo) l;
          long watchdog = k;
          try {
            try {
              // A null release means only the manifest is fetched; otherwise that release is
              // downloaded.
              if (release != null) {
                updater.downloadRelease(watchdog, release);
              } else {
                updater.fetchManifest(watchdog);
              }
            } catch (Exception e) {
              // The published state says which step to retry, and release.part is deleted so no
              // partial file stays in workDir.
              updater.publishState(
                  watchdog,
                  MapsKt.mapOf(
                      new Pair("state", "error"),
                      new Pair("retry", release == null ? "check" : "download")));
              new java.io.File(updater.workDir, "release.part").delete();
            }
          } finally {
            // Runs on success and failure alike, so activeConnection never outlives this job.
            HttpURLConnection connection = updater.activeConnection;
            if (connection != null) {
              connection.disconnect();
            }
            updater.activeConnection = null;
          }
          break;
        }
      case 3:
        {
          NativeDownloadBridge download = (NativeDownloadBridge) l;
          long downloadToken = k;
          DownloadCallback dlCallback = (DownloadCallback) m;
          ParcelFileDescriptor fd = null;
          long accountId;
          long accountToken;
          long fileLen;
          try {
            // Each failed precondition throws, so the single catch below covers all of them.
            if (download.released) {
              throw new IllegalStateException("Check failed.");
            }
            // validNonce gives the account id and lookupNonce its token; either one being null
            // aborts.
            Long currentAccount = download.leases.validNonce();
            if (currentAccount == null) {
              throw new IllegalStateException("Account unavailable");
            }
            accountId = currentAccount;
            Long token = download.leases.lookupNonce(accountId);
            if (token == null) {
              throw new IllegalStateException("Account changed");
            }
            accountToken = token;
            NativeDownloadRecord rec =
                AppUtils.findRecord(accountId, downloadToken, download.downloadStore.readRecords());
            if (rec == null) {
              throw new IllegalStateException("Download missing");
            }
            java.io.File file = download.completedFile(rec);
            if (file == null) {
              throw new IllegalStateException("Download incomplete");
            }
            fileLen = file.length();
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (fd == null) {
              throw new IllegalStateException("Check failed.");
            }
            // The descriptor's size must equal File.length and be positive, so an empty file or
            // one whose size differs between the two reads is rejected.
            if (fd.getStatSize() != fileLen || fileLen <= 0) {
              throw new IllegalStateException("Check failed.");
            }
            // bytes 4..8 of the header must hold the "ftyp" box type
            byte[] header = new byte[12];
            // pread reads at offset 0 without moving the descriptor's position; fewer than 12
            // bytes read fails the check.
            int read =
                Os.pread(fd.getFileDescriptor(), header, 0, header.length, 0L);
            if (read == 12 && new String(header, 4, 4, Charsets.US_ASCII).equals("ftyp")) {
              // On success the open descriptor goes to the UI-thread task, and the break skips the
              // failure path, so it is not closed here.
              download.activity.runOnUiThread(
                  new BridgeCompletionTask(
                      download, accountId, accountToken, dlCallback, fd, 1));
              break;
            } else {
              throw new IllegalStateException("Check failed.");
            }
          } catch (Exception exc) {
            // The descriptor is closed only on failure, and close errors are only logged so that
            // the callback is still told.
            if (fd != null) {
              try {
                fd.close();
              } catch (Throwable closeErr) {
                ErrorLog.record(closeErr);
              }
            }
            // Failure is reported on the UI thread too, through DispatchRunnable with kind 4.
            download.activity.runOnUiThread(new DispatchRunnable(4, dlCallback));
          }
          break;
        }
      case 4:
        {
          NativeDownloadBridge bridge = (NativeDownloadBridge) l;
          long taskId = k;
          ResultCallback cb = (ResultCallback) m;
          Ref.BooleanRef failed = new Ref.BooleanRef();
          Long accountId;
          Long accountToken;
          try {
            String acctStr = bridge.preferences.read("nonce");
            accountId = bridge.downloadStore.findIdByNonce(acctStr);
            // Binding goes ahead only if not released, taskId equals the current callCounter
            // value, and both the stored nonce and its id are present; a taskId that is no longer
            // current yields null ids.
            if (!bridge.released
                && (taskId == bridge.callCounter.get() && accountId != null && acctStr != null)) {
              Long current = bridge.leases.validNonce();
              long id = accountId;
              // The id is accepted if it is the current account or leases.accept confirms it.
              // Otherwise both values are nulled.
              if (current != null && current.longValue() == id
                  || bridge.leases.accept(accountId, acctStr)) {
                accountToken = bridge.leases.lookupNonce(accountId);
              } else {
                accountId = null;
                accountToken = null;
              }
            } else {
              accountId = null;
              accountToken = null;
            }
          } catch (Exception e) {
            // An exception sets failed and nulls both ids; the reply below is still posted.
            failed.element = true;
            accountId = null;
            accountToken = null;
          }
          // Posted on every path, carrying the failed flag, the task id and ids that may be null.
          bridge.activity.runOnUiThread(
              new DownloadBindReply(
                  failed, cb, bridge, taskId, accountId, accountToken));
          break;
        }
      default:
        {
          ReplayTask task = (ReplayTask) l;
          Object capture = m;
          long tokenHolder = k;
          TaskContext context = task.taskContext;
          String tag = Constants.TAG;
          TaskRunner runner = context.runner;
          // The snapshot is taken first and then dispatched with an action carrying capture and
          // tokenHolder.
          SessionSnapshot snap = runner.session.snapshot();
          runner.session.dispatch(snap, 26, new SnapshotAction(snap, capture, tokenHolder));
          // Follow-up scheduling is posted only when capture is still runner.current.
          if (runner.current == capture) {
            runner.queue.post(26, new ScheduleSettings(10));
          }
          break;
        }
    }
  }

  /**
   * Fills the same fields as the next constructor, only with a different argument order; both take
   * the kind explicitly, unlike the first constructor, which fixes it to 1.
   */
  public c0_2(Object target, long timestamp, Object payload, int kind) {
    this.j = kind;
    this.l = target;
    this.k = timestamp;
    this.m = payload;
  }

  public c0_2(Object runner, Object mode, long timestamp, int kind) {
    this.j = kind;
    this.l = runner;
    this.m = mode;
    this.k = timestamp;
  }
}
