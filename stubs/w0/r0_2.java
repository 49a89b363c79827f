// Stand-in for media3's TrackSelectionOverride (R8 name w0.r0_2).
package w0;

public final class r0_2 {
    /** Media track group. */
    public final TrackGroup a;
    public final int trackIndex;

    public r0_2(TrackGroup a, int trackIndex) {
        this.a = a;
        this.trackIndex = trackIndex;
    }
}
