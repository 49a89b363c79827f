/*
 * Lifecycle callbacks that act only on the one activity held weakly in j, passing resume, pause
 * and destroy on to the object in the tracker's o field. On destroy they also drop tracker.o and
 * unregister and clear tracker.p, so later events find both fields null.
 */
package io.sentry.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import events.ResumeCallbackTask;

import java.lang.ref.WeakReference;

public final class b2_2 implements Application.ActivityLifecycleCallbacks {
  /**
   * Held weakly so this callback does not keep the activity alive; once it is collected, j.get()
   * returns null and no activity matches the identity checks.
   */
  public final WeakReference<Activity> j;
  public final c2_2 k;

  public b2_2(c2_2 tracker, WeakReference<Activity> activityRef) {
    this.k = tracker;
    this.j = activityRef;
  }

  @Override
  public void onActivityResumed(final Activity activity) {
    if (activity == j.get()) {
      c2_2 tracker = k;
      x1_2 session = tracker.o;
      if (session != null) {
        session.c(activity, new ResumeCallbackTask(tracker, 6, j));
      }
    }
  }

  @Override
  public void onActivityPaused(final Activity activity) {
    if (activity == j.get()) {
      x1_2 session = k.o;
      if (session != null) {
        session.d();
      }
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (activity == j.get()) {
      c2_2 tracker = k;
      x1_2 session = tracker.o;
      if (session != null) {
        session.a();
        // Cleared so that later resume and pause events skip their branch.
        tracker.o = null;
      }
      if (tracker.p != null) {
        // Unregistering needs an Application, reached through the activity that c2_2.a returns for
        // the tracker's context; if that is null, only the field is cleared.
        Activity current = c2_2.a(tracker.getContext());
        if (current != null) {
          current.getApplication().unregisterActivityLifecycleCallbacks(tracker.p);
        }
        tracker.p = null;
      }
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityStopped(Activity activity) {}
}
