/*
 * Runnable that starts or stops frame-metrics collection for one activity, chosen by mode j: 0
 * starts and any other value stops. Both branches reach the aggregator lazily through the holder.
 * They share its storage: the list of tracked activity references and one frame listener. Starting
 * also creates, once, a static handler thread on which metrics are delivered.
 */
package io.sentry.android.core;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;

import androidx.core.app.FrameMetricsAggregator;

import io.sentry.util.LazyEvaluator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import listeners.FrameMetricsListener;
import androidx.core.app.EncryptedPrefs;
import tracking.FrameMetricsHolder;

public final class b_2 implements Runnable {
  public final Activity l;
  public final FrameMetricsHolder k;
  public final int j;

  public b_2(FrameMetricsHolder owner, Activity activity, int mode) {
    this.j = mode;
    this.k = owner;
    this.l = activity;
  }

  @Override
  public void run() {
    switch (j) {
      case 0:
        {
          // start collecting frame metrics for the activity
          FrameMetricsAggregator aggregator =
              (FrameMetricsAggregator) ((LazyEvaluator) k.aggregatorLazy).a();
          EncryptedPrefs storage = aggregator.a;
          // The thread and handler are static, so every activity started after the first reuses
          // them, and listener callbacks for all windows run on that one thread.
          if (EncryptedPrefs.handlerThread == null) {
            EncryptedPrefs.handlerThread = new HandlerThread("FrameMetricsAggregator");
            EncryptedPrefs.handlerThread.start();
            EncryptedPrefs.handler = new Handler(EncryptedPrefs.handlerThread.getLooper());
          }
          // create the arrays for every metric enabled in the mask
          for (int i = 0; i <= 8; i++) {
            // Slots 0..8 are filled only if empty and their bit is set in enabledMask, so a
            // repeated start keeps existing counts; for example, mask 0b101 creates slots 0 and 2
            // only.
            if (((SparseIntArray[]) storage.sparseArrays)[i] == null
                && (storage.enabledMask & (1 << i)) != 0) {
              ((SparseIntArray[]) storage.sparseArrays)[i] = new SparseIntArray();
            }
          }
          l.getWindow()
              .addOnFrameMetricsAvailableListener(
                  (FrameMetricsListener) storage.frameListener, EncryptedPrefs.handler);
          ((ArrayList) storage.activities).add(new WeakReference(l));
          return;
        }
      default:
        {
          // stop collecting frame metrics for the activity
          EncryptedPrefs storage =
              ((FrameMetricsAggregator) ((LazyEvaluator) k.aggregatorLazy).a()).a;
          ArrayList<WeakReference<Activity>> activities = (ArrayList) storage.activities;
          Iterator<WeakReference<Activity>> iterator = activities.iterator();
          while (iterator.hasNext()) {
            WeakReference<Activity> ref = iterator.next();
            // Match is by identity and only the first entry for this activity is removed; the
            // break right after the removal stops the iterator from advancing over the changed
            // list.
            if (ref.get() == l) {
              activities.remove(ref);
              break;
            }
          }
          // The listener is removed even if no list entry matched.
          l.getWindow()
              .removeOnFrameMetricsAvailableListener((FrameMetricsListener) storage.frameListener);
          return;
        }
    }
  }
}
