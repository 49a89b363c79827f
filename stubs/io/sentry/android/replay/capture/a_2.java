// Stand-in for a Sentry capture background task (R8 name a_2); compile-only.
package io.sentry.android.replay.capture;

public class a_2 {
    public a_2(Object oldValue, Object newValue, Object owner, int kind) {
    }

    public Object invoke() {
        return null;
    }
}
