// Stand-in for a Sentry activity session (R8 name x1_2); compile-only.
package io.sentry.android.core;

import android.app.Activity;

public class x1_2 {
    public void c(Activity activity, Runnable callback) {
    }

    public void d() {
    }

    public void a() {
    }
}
