// Stand-in for media3's ExoPlayerImpl (R8 name d1.i0_2): the app's one player type. Plain bodies; no decoding.
package d1;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Random;

import app.task.j1_2;

public class i0_2 extends player.BasePlayer {

    // Read and written by the app (PlayerController, its listeners, BasePlayer).
    /** Released. */
    public boolean W;
    /** Audio attributes. */
    public w0.c_2 Q;
    /** Video size. */
    public w0.a1_2 X = new w0.a1_2(0, 0, 1f);
    /** Listeners. */
    public final z0.ListenerSet<w0.i0_2> m = new z0.ListenerSet<>();
    public final PlayerInternal l;
    /** Main-looper handler; every asynchronous step is posted here. */
    public final z0.u_2 j = new z0.u_2(new Handler(Looper.getMainLooper()));
    /** Track selector. */
    public final q1.o i = new q1.o();
    /** Analytics collector. */
    public final r1.d_2 u = new r1.g_2();
    /** Analytics listener. */
    public final e1.g_2 s = new e1.g_2(j);
    /** Wake lock, wifi lock and becoming-noisy managers. */
    public final Toggle y_2 = new Toggle();
    public final Toggle z = new Toggle();
    public final Toggle A = new Toggle();
    /** Owned surface. */
    public Surface N = null;
    /** Playback info. */
    public j1_2 Z = new j1_2();
    /** Player volume, 0..1. */
    public float rate = 1f;

    // Compile-only (BasePlayer's media3 bodies).
    /** Pending operation count. */
    public int D;
    public boolean q;
    /** Media source holders. */
    public final ArrayList p = new ArrayList();
    /** Shuffle order. */
    public app.engine.e1_2 I = new app.engine.e1_2(new int[0], new Random());
    /** Media source factory. */
    public final n1.r_2 r;
    public final InfoListener k = new InfoListener(this);

    // The stand-in's own state.
    private boolean playWhenReady;
    private float speed = 1f;
    private Surface surface;
    private w0.x item;
    private q1.i_2 params;

    public i0_2(s_2 builder) {
        this.l = new PlayerInternal();
        this.r = builder.d != null ? (n1.r_2) builder.d.value : null;
    }

    /** verifyApplicationThread. */
    public void I() {
    }

    /** getPlayWhenReady. */
    public boolean s() {
        return playWhenReady;
    }

    /** getPlaybackState. */
    public int t() {
        return Z.e;
    }

    /** getCurrentPosition (ms). */
    public long n() {
        return 0L;
    }

    /** getDuration (ms); unset before ready. */
    public long r() {
        return -9223372036854775807L;
    }

    /** setPlayWhenReady(change reason, playWhenReady). */
    public void F(int reason, boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** setVideoSurface. */
    public void D(Surface surface) {
        this.surface = surface;
    }

    /** maybeNotifySurfaceSizeChanged. */
    public void z(int width, int height) {
    }

    /** sendRendererMessage(track type, message type, payload). */
    public void B(int trackType, int messageType, Object payload) {
    }

    /** setVolume. */
    public void E(float volume) {
        this.rate = Math.max(0f, Math.min(volume, 1f));
    }

    /** setTrackSelectionParameters. */
    public void C(q1.i_2 parameters) {
        this.params = parameters;
        this.i.parameters = parameters;
    }

    /** prepare. */
    public void A() {
        Z.e = 2;
    }

    @Override
    public void setMediaItems(w0.x mediaItem) {
        this.item = mediaItem;
        Z.e = 1;
    }

    @Override
    public void seekToPosition(long positionMs) {
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        this.speed = playbackSpeed;
    }

    @Override
    public void notifyListeners(c3.f0_2 listener) {
    }

    @Override
    public String getName() {
        return null;
    }

    /** maskPlaybackState: sets the state and returns the same object. */
    public static j1_2 w(j1_2 playbackInfo, int playbackState) {
        playbackInfo.e = playbackState;
        return playbackInfo;
    }

    // Compile-only members that BasePlayer and DispatchTask call.

    /** getCurrentMediaItemIndex. */
    public int m() {
        return 0;
    }

    /** isPlayingAd. */
    public boolean v() {
        return false;
    }

    /** getCurrentWindowIndexInternal. */
    public int q(j1_2 playbackInfo) {
        return 0;
    }

    /** getCurrentPositionUsInternal. */
    public long o(j1_2 playbackInfo) {
        return 0L;
    }

    /** getPeriodPositionUsAfterTimelineChanged. */
    public Object y(w0.p0_2 timeline, int windowIndex, long windowPositionMs) {
        return null;
    }

    /** maskTimelineAndPosition. */
    public j1_2 x(j1_2 playbackInfo, w0.p0_2 timeline, Object periodPosition) {
        playbackInfo.a = timeline;
        return playbackInfo;
    }

    /** updatePlaybackInfo. */
    public void G(j1_2 playbackInfo, int timelineChangeReason, boolean positionDiscontinuity, int discontinuityReason, long discontinuityWindowStartPositionUs, int oldMaskingMediaItemIndex) {
        this.Z = playbackInfo;
    }

    /** getCurrentTimeline. */
    public w0.p0_2 timeline() {
        return Z.a;
    }
}
