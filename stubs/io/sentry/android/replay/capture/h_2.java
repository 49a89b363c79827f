// Stand-in for Sentry BaseCaptureStrategy fields (R8 name h_2); compile-only.
package io.sentry.android.replay.capture;

import io.sentry.SentryOptions;
import io.sentry.android.replay.ReplayCache;

import java.util.ArrayList;

public class h_2 {
    public ReplayCache i;
    public Clock y;
    public SentryOptions w;
    public b_2 m;
    public ArrayList<Object> z;

    public static class Clock {
        public long c() {
            return 0L;
        }
    }
}
