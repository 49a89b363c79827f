// Stand-in for a Sentry first-draw helper (R8 name k_2); compile-only.
package io.sentry.android.core.internal.util;

import android.view.View;

import io.sentry.android.core.q0_2;

public final class k_2 {
    private k_2() {
    }

    public static void b(View view, Runnable runnable, q0_2 provider) {
    }
}
