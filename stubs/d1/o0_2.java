// Stand-in for media3's ExoPlayerImplInternal.SeekPosition (R8 name d1.o0_2); compile-only.
package d1;

public final class o0_2 {
    public final w0.p0_2 timeline;
    public final int windowIndex;
    public final long windowPositionUs;

    public o0_2(w0.p0_2 timeline, int windowIndex, long windowPositionUs) {
        this.timeline = timeline;
        this.windowIndex = windowIndex;
        this.windowPositionUs = windowPositionUs;
    }
}
