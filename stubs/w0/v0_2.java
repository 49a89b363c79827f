// Stand-in for media3's Tracks.Group (R8 name w0.v0_2).
package w0;

public final class v0_2 {
    /** Length. */
    public final int a;
    public final TrackGroup b;
    /** Support per track; 4 = handled. */
    public final int[] d;
    /** Selected per track. */
    public final boolean[] e;

    public v0_2(TrackGroup b, int[] d, boolean[] e) {
        this.a = b.d.length;
        this.b = b;
        this.d = d;
        this.e = e;
    }
}
