// Stand-in for a Sentry activity tracker (R8 name c2_2); compile-only.
package io.sentry.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class c2_2 {
    public x1_2 o;
    public Application.ActivityLifecycleCallbacks p;

    public Context getContext() {
        return null;
    }

    public static Activity a(Context context) {
        return null;
    }
}
