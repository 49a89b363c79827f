// Stand-in for media3's Player.Listener (R8 name w0.i0_2): the six events the app handles.
package w0;

public interface i0_2 {
    /** onCues. */
    void D(y0.c_2 cueGroup);

    /** onIsPlayingChanged. */
    void E(boolean isPlaying);

    /** onVideoSizeChanged. */
    void a(a1_2 videoSize);

    /** onPlayerError. */
    void q(f0_2 error);

    /** onPlaybackStateChanged. */
    void r(int state);

    /** onTracksChanged. */
    void y(w0_2 tracks);
}
