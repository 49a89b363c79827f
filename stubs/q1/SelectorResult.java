// Stand-in for media3's TrackSelectorResult (package q1; the name is never spelled by the app).
package q1;

public final class SelectorResult {
    /** Tracks. */
    public final w0.w0_2 d;

    public SelectorResult(w0.w0_2 d) {
        this.d = d;
    }
}
