// Stand-in for media3's ExoPlayerImpl (R8 name d1.i0_2): the app's one player type. It reads the tracks an MP4
// (ISO-BMFF) file declares through its data source, keeps a clock, selects tracks and draws a plain frame into its
// surface; it decodes nothing.
package d1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    /** The position (ms) at the clock time anchorClock. */
    private long anchorMs;
    private long anchorClock;
    private long durationMs = -9223372036854775807L;
    /** The first cue of each text group that has one. */
    private Map<w0.TrackGroup, String> cues = new HashMap<>();
    private Bitmap frame;
    private final Runnable ended = this::end;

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

    /** getCurrentPosition (ms): the anchor plus the time played since, at the current speed. */
    public long n() {
        long position = anchorMs + (isPlayingNow() ? (long) ((SystemClock.elapsedRealtime() - anchorClock) * speed) : 0L);
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    /** getDuration (ms); unset before ready or when the container declares none. */
    public long r() {
        return Z.e >= 3 ? durationMs : -9223372036854775807L;
    }

    /** setPlayWhenReady(change reason, playWhenReady). */
    public void F(int reason, boolean playWhenReady) {
        boolean wasPlaying = isPlayingNow();
        anchor(n());
        this.playWhenReady = playWhenReady;
        changed(wasPlaying);
        draw();
    }

    /** setVideoSurface. */
    public void D(Surface surface) {
        this.surface = surface;
        frame = null;
        draw();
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

    /** setTrackSelectionParameters: selects again from the tracks there are. */
    public void C(q1.i_2 parameters) {
        this.params = parameters;
        this.i.parameters = parameters;
        select();
    }

    /**
     * prepare: buffering, then the container is read on the playback thread; ready with its tracks, or an
     * error for a file that is not an MP4 or cannot be read.
     */
    public void A() {
        if (item == null || Z.e != 1) return;
        Z.e = 2;
        m.e(4, listener -> listener.r(2));
        Uri uri = item.b.a;
        b1.g_2 source = r.dataSourceFactory;
        l.q.c(() -> {
            try {
                Container container = read(source, uri);
                j.c(() -> ready(container));
            } catch (Exception e) {
                j.c(() -> {
                    if (W) return;
                    Z.e = 1;
                    m.e(10, listener -> listener.q(new w0.f0_2("Source error: " + e)));
                });
            }
        });
    }

    private void ready(Container container) {
        if (W) return;
        boolean wasPlaying = isPlayingNow();
        durationMs = container.durationMs;
        X = container.size;
        cues = container.cues;
        List groups = new ArrayList();
        for (w0.TrackGroup group : container.groups) {
            int[] support = new int[group.d.length];
            java.util.Arrays.fill(support, 4);
            groups.add(new w0.v0_2(group, support, new boolean[group.d.length]));
        }
        Z.i = new q1.SelectorResult(new w0.w0_2(groups));
        Z.e = 3;
        anchor(0L);
        m.c(25, listener -> listener.a(X));
        m.c(4, listener -> listener.r(3));
        m.b();
        select();
        changed(wasPlaying);
        draw();
    }

    /**
     * One group of each type: video the first; audio the override, else the first in a preferred language,
     * else the first; text the override, else the first in a preferred text language, else none. A disabled
     * type gets none. Then the tracks and the cues of the selected text are reported.
     */
    private void select() {
        List groups = Z.i.d.a;
        if (groups.isEmpty()) return;
        q1.i_2 parameters = i.parameters;
        String cue = null;
        for (Object object : groups) {
            java.util.Arrays.fill(((w0.v0_2) object).e, false);
        }
        for (int type = 1; type <= 3; type++) {
            List languages = type == 1 ? parameters.k : type == 3 ? parameters.textLanguages : new ArrayList();
            w0.v0_2 chosen = null;
            int index = 0;
            boolean preferred = false;
            for (Object object : groups) {
                w0.v0_2 group = (w0.v0_2) object;
                if (group.b.c != type || parameters.disabledTypes.contains(type)) continue;
                w0.r0_2 override = (w0.r0_2) parameters.r.get(group.b);
                if (override != null) {
                    chosen = group;
                    index = override.trackIndex;
                    break;
                }
                boolean inLanguage = languages.contains(group.b.d[0].d);
                if (chosen == null && type != 3 || inLanguage && !preferred) {
                    chosen = group;
                    preferred = inLanguage;
                }
            }
            if (chosen != null) {
                chosen.e[index] = true;
                if (type == 3) cue = cues.get(chosen.b);
            }
        }
        w0.w0_2 tracks = Z.i.d;
        y0.c_2 cueGroup = cue == null ? y0.c_2.b : new y0.c_2(new k5.v0_2(new Object[] { new y0.b_2(cue) }));
        m.c(2, listener -> listener.y(tracks));
        m.c(27, listener -> listener.D(cueGroup));
        m.b();
    }

    @Override
    public void setMediaItems(w0.x mediaItem) {
        this.item = mediaItem;
        Z.e = 1;
        Z.i = new q1.SelectorResult(new w0.w0_2(new ArrayList()));
    }

    /** seekTo: the clock moves to the position (within the duration), and the frame there is drawn. */
    @Override
    public void seekToPosition(long positionMs) {
        boolean wasPlaying = isPlayingNow();
        anchor(Math.max(0L, durationMs >= 0 ? Math.min(positionMs, durationMs) : positionMs));
        if (Z.e == 4 && anchorMs < durationMs) {
            Z.e = 3;
            m.e(4, listener -> listener.r(3));
        }
        changed(wasPlaying);
        draw();
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        if (!(playbackSpeed > 0f)) throw new IllegalArgumentException("Speed must be positive");
        anchor(n());
        this.speed = playbackSpeed;
        Z.o = new w0.g0_2(playbackSpeed, Z.o.b);
        changed(isPlayingNow());
    }

    private void anchor(long positionMs) {
        anchorMs = positionMs;
        anchorClock = SystemClock.elapsedRealtime();
    }

    /** Reports a change of isPlaying and schedules the end for the time left at the current speed. */
    private void changed(boolean wasPlaying) {
        j.a.removeCallbacks(ended);
        boolean playing = isPlayingNow();
        if (playing && durationMs >= 0) {
            j.a.postDelayed(ended, (long) ((durationMs - n()) / speed));
        }
        if (playing != wasPlaying) {
            m.e(7, listener -> listener.E(playing));
        }
    }

    private void end() {
        if (W || Z.e != 3) return;
        boolean wasPlaying = isPlayingNow();
        anchor(durationMs);
        Z.e = 4;
        m.e(4, listener -> listener.r(4));
        changed(wasPlaying);
    }

    /**
     * Draws a plain frame of the video size into the surface (lockCanvas, unlockCanvasAndPost); its shade
     * follows the position. Nothing is drawn before ready or for a file without video.
     */
    private void draw() {
        Surface target = surface;
        if (W || target == null || !target.isValid() || Z.e < 3 || X.a <= 0 || X.b <= 0) return;
        try {
            Canvas canvas = target.lockCanvas(null);
            int width = canvas.getWidth() > 0 ? canvas.getWidth() : X.a;
            int height = canvas.getHeight() > 0 ? canvas.getHeight() : X.b;
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            int shade = (int) (n() / 1000L % 160L);
            frame.eraseColor(Color.rgb(40 + shade / 2, 60, 80 + shade));
            canvas.drawBitmap(frame, 0f, 0f, null);
            target.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // The surface went away meanwhile.
        }
    }

    /** What an MP4 file declares: its duration, video size, one group per track and text tracks' first cues. */
    static final class Container {
        long durationMs = -9223372036854775807L;
        w0.a1_2 size = new w0.a1_2(0, 0, 1f);
        final List<w0.TrackGroup> groups = new ArrayList<>();
        final Map<w0.TrackGroup, String> cues = new HashMap<>();
    }

    /**
     * Reads the top-level boxes up to moov (ftyp first; others skipped), then per trak: tkhd (size), mdhd
     * (language), hdlr (vide 2, soun 1, text/sbtl/subt 3), stsd, stsz and stco/co64 (where a tx3g track's
     * first sample lies, read as its cue).
     */
    static Container read(b1.g_2 source, Uri uri) throws IOException {
        ByteBuffer moov = null;
        try (DataInputStream input = new DataInputStream(new java.io.BufferedInputStream(source.a(uri, 0L)))) {
            for (boolean first = true; moov == null; first = false) {
                long size = input.readInt() & 0xffffffffL;
                String type = fourcc(input.readInt());
                long header = 8;
                if (size == 1) {
                    size = input.readLong();
                    header = 16;
                }
                if (first && !type.equals("ftyp")) throw new IOException("Not an MP4 file");
                if (size < header || type.equals("moov") && size > (16 << 20)) throw new IOException("Bad box " + type);
                if (type.equals("moov")) {
                    byte[] box = new byte[(int) (size - header)];
                    input.readFully(box);
                    moov = ByteBuffer.wrap(box);
                } else {
                    skip(input, size - header);
                }
            }
        }
        Container container = new Container();
        long timescale = 0;
        for (ByteBuffer box : children(moov)) {
            String type = fourcc(box.getInt(4));
            ByteBuffer body = body(box);
            if (type.equals("mvhd")) {
                int version = body.get() & 255;
                body.position(version == 1 ? 20 : 12);
                timescale = body.getInt() & 0xffffffffL;
                long duration = version == 1 ? body.getLong() : body.getInt() & 0xffffffffL;
                if (timescale > 0 && duration > 0 && duration != 0xffffffffL && duration != -1L) {
                    container.durationMs = duration * 1000L / timescale;
                }
            } else if (type.equals("trak")) {
                track(source, uri, body, container);
            }
        }
        return container;
    }

    private static void track(b1.g_2 source, Uri uri, ByteBuffer trak, Container container) throws IOException {
        int trackType = 0;
        int width = 0;
        int height = 0;
        String language = null;
        String sampleType = null;
        long sampleSize = 0;
        long sampleOffset = -1;
        List<ByteBuffer> boxes = children(trak);
        for (int index = 0; index < boxes.size(); index++) {
            ByteBuffer box = boxes.get(index);
            String type = fourcc(box.getInt(4));
            ByteBuffer body = body(box);
            switch (type) {
                case "tkhd":
                    width = body.getInt(body.limit() - 8) >>> 16;
                    height = body.getInt(body.limit() - 4) >>> 16;
                    break;
                case "mdia":
                case "minf":
                case "stbl":
                    boxes.addAll(children(body));
                    break;
                case "mdhd":
                    int packed = body.getShort((body.get(0) & 255) == 1 ? 32 : 20) & 0x7fff;
                    language = new String(new char[] { (char) ((packed >> 10) + 0x60), (char) ((packed >> 5 & 31) + 0x60), (char) ((packed & 31) + 0x60) });
                    if (language.equals("und")) language = null;
                    break;
                case "hdlr":
                    String handler = fourcc(body.getInt(8));
                    trackType = handler.equals("vide") ? 2 : handler.equals("soun") ? 1 : handler.equals("text") || handler.equals("sbtl") || handler.equals("subt") ? 3 : 0;
                    break;
                case "stsd":
                    sampleType = body.getInt(4) > 0 ? fourcc(body.getInt(12)) : null;
                    break;
                case "stsz":
                    sampleSize = body.getInt(8) > 0 ? body.getInt(4) & 0xffffffffL : 0;
                    if (sampleSize == 0 && body.getInt(8) > 0) sampleSize = body.getInt(12) & 0xffffffffL;
                    break;
                case "stco":
                case "co64":
                    if (body.getInt(4) > 0) sampleOffset = type.equals("co64") ? body.getLong(8) : body.getInt(8) & 0xffffffffL;
                    break;
            }
        }
        if (trackType == 0) return;
        media.TrackFormat format = new media.TrackFormat();
        format.d = language;
        w0.TrackGroup group = new w0.TrackGroup(trackType, new media.TrackFormat[] { format });
        container.groups.add(group);
        if (trackType == 2 && container.size.a == 0 && width > 0 && height > 0) {
            container.size = new w0.a1_2(width, height, 1f);
        }
        // A tx3g sample is a 16-bit text length and then the UTF-8 text.
        if (trackType == 3 && "tx3g".equals(sampleType) && sampleOffset >= 0 && sampleSize >= 2 && sampleSize <= 65536) {
            byte[] sample = new byte[(int) sampleSize];
            try (DataInputStream input = new DataInputStream(source.a(uri, sampleOffset))) {
                input.readFully(sample);
            }
            int length = Math.min(((sample[0] & 255) << 8) | (sample[1] & 255), sample.length - 2);
            if (length > 0) container.cues.put(group, new String(sample, 2, length, StandardCharsets.UTF_8));
        }
    }

    /** The boxes in a buffer, each a buffer from its header to its end. */
    private static List<ByteBuffer> children(ByteBuffer parent) throws IOException {
        List<ByteBuffer> boxes = new ArrayList<>();
        for (int at = 0; at + 8 <= parent.limit(); ) {
            long size = parent.getInt(at) & 0xffffffffL;
            if (size < 8 || at + size > parent.limit()) throw new IOException("Bad box");
            boxes.add(ByteBuffer.wrap(parent.array(), parent.arrayOffset() + at, (int) size).slice());
            at += (int) size;
        }
        return boxes;
    }

    private static ByteBuffer body(ByteBuffer box) {
        return ByteBuffer.wrap(box.array(), box.arrayOffset() + 8, box.limit() - 8).slice();
    }

    private static String fourcc(int value) {
        return new String(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value }, StandardCharsets.ISO_8859_1);
    }

    private static void skip(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                if (input.read() < 0) throw new EOFException("No moov box");
                skipped = 1;
            }
            count -= skipped;
        }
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
