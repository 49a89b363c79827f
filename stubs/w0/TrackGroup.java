// Stand-in for media3's TrackGroup (package w0; the name is never spelled by the app).
package w0;

public final class TrackGroup {
    /** Track type: 1 audio, 2 video, 3 text. */
    public final int c;
    public final media.TrackFormat[] d;

    public TrackGroup(int c, media.TrackFormat[] d) {
        this.c = c;
        this.d = d;
    }
}
