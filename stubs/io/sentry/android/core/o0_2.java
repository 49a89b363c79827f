// Stand-in for a Sentry/Flutter callback holder (R8 name o0_2); compile-only.
package io.sentry.android.core;

public class o0_2 {
    public o0_2() {
    }

    public o0_2(Object target) {
    }

    public void a(int value) {
    }
}
