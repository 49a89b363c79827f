// Stand-in for media3's ExoPlayerImpl playback-info update listener (package d1; never spelled by the app).
package d1;

public final class InfoListener {
    public final i0_2 j;

    public InfoListener(i0_2 j) {
        this.j = j;
    }
}
