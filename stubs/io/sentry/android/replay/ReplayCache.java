// Stand-in for io.sentry.android.replay.ReplayCache (z = rotate); compile-only.
package io.sentry.android.replay;

public class ReplayCache {
    public String z(long until) {
        return null;
    }
}
