// Stand-in for androidx.core.app.ActivityRecreator.LifecycleCheckCallbacks (R8-renamed); compile-only.
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class RecreateWatcher implements Application.ActivityLifecycleCallbacks {
    public final Activity activity;

    public RecreateWatcher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Does nothing here; the AndroidX callback marks its activity destroyed, which its
     * onActivityPaused then checks.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
