// Stand-in for a Sentry replay segment (R8 name k_2); compile-only.
package io.sentry.android.replay.capture;

public class k_2 {
    public Segment a;
    public Recording b;

    public static class Segment {
        public void setSegmentId(int id) {
        }
    }

    public static class Recording {
        public Iterable<Object> getPayload() {
            return null;
        }
    }
}
