// Stand-in for a Sentry named-task runnable (R8 name h_2); compile-only.
package io.sentry.android.replay.util;

public class h_2 implements Runnable {
    public h_2(Runnable task, String name) {
    }

    @Override
    public void run() {
    }
}
