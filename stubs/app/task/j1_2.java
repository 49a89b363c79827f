// Stand-in for media3's PlaybackInfo (R8 name app.task.j1_2); the setters change it in place.
package app.task;

public final class j1_2 {
    public w0.p0_2 a = new w0.p0_2();
    /** Period id. */
    public n1.MediaPeriodId b = new n1.MediaPeriodId(new Object());
    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int e = 1;
    /** Track selector result. */
    public q1.SelectorResult i = new q1.SelectorResult(new w0.w0_2(new java.util.ArrayList()));
    /** Playback suppression reason; 0 = none. */
    public int n;
    public w0.g0_2 o = new w0.g0_2(1f, 1f);
    /** Sleeping for offload. */
    public boolean p;
    /** Buffered position (us). */
    public long q;
    /** Total buffered duration (us). */
    public long r;
    /** Position (us). */
    public long s;

    public j1_2() {
    }

    /** copyWithEstimatedPosition. */
    public j1_2 a() {
        return this;
    }

    /** copyWithLoadingMediaPeriodId. */
    public j1_2 c(n1.MediaPeriodId periodId) {
        this.b = periodId;
        return this;
    }

    /** copyWithPlaybackState. */
    public j1_2 h(int playbackState) {
        this.e = playbackState;
        return this;
    }

    /** copyWithPlaybackParameters. */
    public j1_2 g(w0.g0_2 playbackParameters) {
        this.o = playbackParameters;
        return this;
    }
}
