/*
 * Runs a single video player whose frames go to a Flutter texture, and serves the welriza/player
 * channel through a ChannelDispatcher registered in the constructor. startPlayback calls release
 * first, builds the player, surface and texture entry, and hands back a value from the texture
 * entry. release tears these down, restores saved brightness, bumps releaseEpoch and resets the
 * per-playback fields. captureFrame, selectTrack and getTracks act on the current player and do
 * nothing useful while it is null. The track ids shared by getTracks and selectTrack are the group
 * index times 256 plus the index within the group.
 */
package app.push;

import android.app.ActivityManager;
import android.media.AudioManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.WindowManager;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.welriza.welriza_app.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.AppUtils;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import util.Assertions;
import util.Util;

public final class PlayerController {

    public d1.i0_2 player;
    public Surface surface;
    public io.flutter.embedding.engine.renderer.h_2 textureEntry;
    public OwnedFileDescriptor pendingCapture;
    
    /**
     * Incremented by every release; captureFrame reads it before starting a copy and hands that
     * value to FrameCaptureListener.
     */
    public long releaseEpoch;

    /**
     * Window brightness to put back on release; null means there is nothing to restore.
     */
    public Float brightness;

    /**
     * Starts true; when false, captures answer null, fullscreen keeps the bars visible and
     * keep-screen-on is cleared.
     */
    public boolean enabled;
    public boolean checkVisible;
    /**
     * Reset to the empty string by release and when selectTrack turns off track type 3.
     */
    public String pendingLink;
    /**
     * Any non-null value blocks frame capture and keep-screen-on; release sets it back to null.
     */
    public String source;
    public boolean fullscreen;
    /**
     * True from the moment a pixel copy is requested; while it is set, captureFrame answers null
     * at once.
     */
    public boolean capturing;
    public int lastState;

    public final Lazy<AudioManager> sessionStore;
    public final d4.h_2 pushSession;

    public final MainActivity activity;
    public final FlutterEngine engine;
    public final NativeDownloadBridge downloads;

    public PlayerController(MainActivity activity, FlutterEngine engine, NativeDownloadBridge downloads) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(downloads, "downloads");

        this.activity = activity;
        this.engine = engine;
        this.downloads = downloads;

        this.enabled = true;
        this.pendingLink = "";

        // Built by AudioVolumeSupplier kind 0 on first access, not at construction.
        this.sessionStore = (Lazy) LazyKt.lazy(new AudioVolumeSupplier(this, 0));
        this.pushSession = new d4.h_2(new AudioVolumeSupplier(this, 1), new AudioVolumeSupplier(this, 2), new AudioVolumeSupplier(this, 3), new VolumeListener(this, 0), new AudioVolumeSupplier(this, 4), new VolumeListener(this, 1), 6);

        // The handler is set during construction, so channel calls can arrive as soon as the
        // constructor returns and must cope with player still being null.
        var channel = new MethodChannel(engine.dartExecutor.binaryMessenger, "welriza/player");
        channel.setMethodCallHandler(new ChannelDispatcher(16, this));
    }

    public final void captureFrame(MethodChannel.Result result) {
        d1.i0_2 player = this.player;
        Surface surface = this.surface;
        // A failing guard answers null as a success rather than an error, so the caller sees no
        // frame instead of a failure.
        if (capturing || player == null || surface == null || !surface.isValid() || !enabled || player.s() || player.isPlayingNow() || player.t() != 3 || source != null) {
            result.success(null);
            return;
        }
        // With checkVisible set, the capture also needs a pendingCapture whose source supplier
        // currently returns true.
        if (checkVisible) {
            var pendingCapture = this.pendingCapture;
            if (pendingCapture == null || !(Boolean) pendingCapture.source.invoke()) {
                result.success(null);
                return;
            }
        }
        player.I();
        w0.a1_2 videoSize = player.X;
        Intrinsics.checkNotNullExpressionValue(videoSize, "getVideoSize(...)");
        double aspect = videoSize.b > 0 ? (double) videoSize.a * videoSize.c / videoSize.b : 0.0;
        // A non-positive divisor gives 0.0, which fails the 0.1 lower bound, and the
        // absolute-value test is false for NaN and infinities.
        if (!(Math.abs(aspect) <= Double.MAX_VALUE) || aspect < 0.1 || aspect > 10.0) {
            result.success(null);
            return;
        }
        // The longer side is 320 px, the shorter one is scaled by the aspect ratio but kept at least 16 px.
        int width = aspect >= 1.0 ? 320 : Math.max((int) (320 * aspect), 16);
        int height = aspect >= 1.0 ? Math.max((int) (320 / aspect), 16) : 320;
        long position = player.n();
        long duration = player.r();
        long epoch = releaseEpoch;
        // Position must be above zero and below the duration, and the duration at most 86,400,000;
        // a position of 0, or of 5000 with duration 5000, answers null.
        if (position <= 0 || duration <= position || duration > 86_400_000L) {
            result.success(null);
            return;
        }
        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        // Set before the request so a second capture cannot start while this copy is in flight;
        // here only the failure path below clears it.
        capturing = true;
        try {
            PixelCopy.request(surface, bitmap, new FrameCaptureListener(this, player, epoch, position, duration, bitmap, width, height, result), new Handler(Looper.getMainLooper()));
        } catch (Exception exception) {
            capturing = false;
            bitmap.recycle();
            result.success(null);
        }
    }

    /**
     * The bars show transiently on a swipe. They are hidden only in fullscreen while the controller
     * is enabled.
     */
    public final void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        var activity = this.activity;
        var window = activity.getWindow();
        var decorView = activity.getWindow().getDecorView();
        var insetsController = new WindowInsetsControllerCompat(window, decorView);
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (fullscreen && enabled) insetsController.hide(WindowInsetsCompat.Type.systemBars()); else insetsController.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Flag 128 is the window keep-screen-on flag. It is set only while the controller is enabled,
     * no source is set, and the player reports isPlayingNow().
     */
    public final void updateKeepScreenOn() {
        if (enabled && source == null && player != null && player.isPlayingNow()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Starts playback of a signed URL for the welriza/app channel and answers the texture id. The URL must pass
     * the downloads' rule and the access token must not be blank; the tokens travel as request headers.
     */
    public final void startPlayback(String url, String accessToken, String entryToken, MethodChannel.Result result) {
        // Release runs first, so even a call rejected for bad arguments stops whatever was
        // playing.
        release();
        if (!AppUtils.isAllowedUrl(url) || accessToken.isBlank()) {
            result.error("invalid_args", "Expected signed URL and access token", null);
            return;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Only the path is checked, case-insensitively under Locale.ROOT, so a query string after
        // a file name ending in .M3U8 does not hide the match.
        boolean isHls = path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        // A null entry token leaves the X-Entry-Token header out.
        if (entryToken != null) headers.put("X-Entry-Token", entryToken);
        try {
            result.success(startPlayback(uri, new b1.HttpDataSourceFactory(headers), isHls));
        } catch (Exception exception) {
            result.error("player_failure", "Playback failed", null);
        }
    }

    public final long startPlayback(Uri uri, b1.g_2 dataSource, boolean isHls) {
        try {
            textureEntry = engine.renderer.e();
            Intrinsics.checkNotNull(textureEntry);
            var surfaceProducer = textureEntry.b;
            var surfaceTexture = surfaceProducer.surfaceTexture();
            surface = new Surface(surfaceTexture);

            // Low-RAM devices get an upper buffer bound of 20,000 ms instead of 30,000 ms, and a
            // heap figure of 12 instead of 24.
            boolean isLowRam = activity.getSystemService(ActivityManager.class).isLowRamDevice();
            int minimumBufferMs = 12_000;
            int maximumBufferMs = isLowRam ? 20_000 : 30_000;
            int maximumHeapSize = isLowRam ? 12 : 24;

            d1.l_2.a(1000, 0, "bufferForPlaybackMs", "0");
            d1.l_2.a(2000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            d1.l_2.a(minimumBufferMs, 1000, "minBufferMs", "bufferForPlaybackMs");
            d1.l_2.a(minimumBufferMs, 2000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            d1.l_2.a(maximumBufferMs, minimumBufferMs, "maxBufferMs", "minBufferMs");

            // The last argument is the heap figure in bytes: 24 * 1024 * 1024 = 25,165,824, or
            // 12,582,912 on low-RAM devices.
            var loadControl = new d1.l_2(new r1.e_2(), minimumBufferMs, maximumBufferMs, maximumHeapSize * 1024 * 1024);

            var builder = new d1.s_2(activity);
            Assertions.checkState(!builder.s);
            builder.f = new d1.e_2(1, loadControl);
            Assertions.checkState(!builder.s);
            builder.d = new d1.e_2(2, new n1.r_2(dataSource, new v1.l_2()));
            Assertions.checkState(!builder.s);
            builder.s = true;

            var player = new d1.i0_2(builder);
            this.player = player;
            player.I();
            player.D(surface);
            player.z(surface == null ? 0 : -1, surface == null ? 0 : -1);

            var audioAttributes = new w0.c_2(3);
            player.I();
            if (!player.W) {
                if (!Objects.equals(player.Q, audioAttributes)) {
                    player.Q = audioAttributes;
                    player.B(1, 3, audioAttributes);
                    player.m.c(20, new a2.a_2(7, audioAttributes));
                }

                var playbackHandler = player.l;
                var listenerAttributes = player.Q;
                var playbackMessages = playbackHandler.q;
                var message = z0.u_2.b();
                message.a = playbackMessages.a.obtainMessage(31, 1, 0, listenerAttributes);
                message.b();
                player.m.b();
            }

            player.I();
            if (!player.W) {
                player.y_2.a(true);
            }
            player.I();

            q1.i_2 trackParameters = ((q1.o) player.i).l();
            var parametersBuilder = new q1.h_2(trackParameters);
            // The language codes fa, fas and per are written into the track parameters before
            // these are applied to the player.
            parametersBuilder.k = w0.t0_2.c(new String[] { "fa", "fas", "per" });
            parametersBuilder.d("fa", "fas", "per");
            player.C(new q1.i_2(parametersBuilder));

            // PlayerEventListener receives both this controller and the player instance it is
            // attached to.
            player.m.a(new PlayerEventListener(this, player));

            var extractorsFactory = new v1.r_2();
            var streamKeys = Collections.EMPTY_LIST;
            var subtitleConfigurations = k5.v0_2.n;
            var httpDataSource = new w0.s_2();
            var requestMetadata = w0.v_2.a;
            // Only HLS paths get an explicit MIME type; other URLs pass null.
            String contentType = isHls ? "application/x-mpegURL" : null;
            var localConfiguration = new w0.u_2(uri, contentType, null, streamKeys, subtitleConfigurations, -9223372036854775807L);
            var mediaItem = new w0.x("", new w0.r_2(extractorsFactory), localConfiguration, new w0.t_2(httpDataSource), w0.a0_2.B, requestMetadata);
            player.setMediaItems(mediaItem);
            player.A();

            Intrinsics.checkNotNull(textureEntry);
            return textureEntry.a;
        } catch (Exception exception) {
            release();
            throw exception;
        }
    }

    public final void release() {
        // Restored only if a value was saved; clearing it afterwards keeps a second release from
        // applying it again.
        var brightness = this.brightness;
        if (brightness != null) {
            float originalBrightness = brightness.floatValue();
            var attributes = activity.getWindow().getAttributes();
            attributes.screenBrightness = originalBrightness;
            activity.getWindow().setAttributes(attributes);
        }
        this.brightness = null;

        // Bumped on every call, even when no player exists, and checkVisible is cleared along with
        // it.
        releaseEpoch++;
        checkVisible = false;
        var player = this.player;
        // The field is nulled before teardown, so the rest of the controller sees no player while
        // it is being shut down.
        this.player = null;
        if (player != null) {
            StringBuilder message = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(player))).append(" [AndroidXMedia3/1.8.0] [")
                    .append(Util.DEVICE_INFO).append("] [");
            HashSet registeredModules = w0.y.a;
            String modules;
            synchronized (w0.y.class) {
                modules = w0.y.b;
            }
            // The log line carries the player's identity hash in hex and the registered module
            // string, which is read under the class lock.
            Log.i("ExoPlayerImpl", message.append(modules).append("]").toString());
            player.I();
            player.y_2.a(false);
            player.z.a(false);
            player.A.a(false);

            var playbackHandler = player.l;
            boolean isShutdown;
            if (!playbackHandler.Q && playbackHandler.s.getThread().isAlive()) {
                playbackHandler.Q = true;
                var latch = new z0.e_2(playbackHandler.y);
                playbackHandler.q.a(7, latch).b();
                isShutdown = latch.b(playbackHandler.D);
            } else {
                isShutdown = true;
            }
            if (!isShutdown) {
                player.m.e(10, new a2.d_2(8));
            }
            player.m.d();
            player.j.a.removeCallbacksAndMessages(null);
            r1.d_2 analyticsCollector = player.u;
            e1.g_2 analyticsListener = player.s;
            var listeners = (CopyOnWriteArrayList<r1.c_2>) ((r1.g_2) analyticsCollector).c.k;
            for (var listener : listeners) {
                if (listener.b == analyticsListener) {
                    listener.c = true;
                    listeners.remove(listener);
                }
            }

            var state = player.Z;
            if (state.p) {
                player.Z = state.a();
            }
            var period = d1.i0_2.w(player.Z, 1);
            player.Z = period;
            player.Z = period.c(period.b);
            player.Z.q = player.Z.s;
            player.Z.r = 0L;
            var analyticsCollector2 = player.s;
            var handler = analyticsCollector2.h;
            Assertions.checkStateNotNull(handler);
            handler.c(new androidx.lifecycle.e0_2(7, analyticsCollector2));

            if (player.N != null) {
                player.N.release();
                player.N = null;
            }
            var currentCueGroupValue = y0.c_2.b;
            player.W = true;
        }
        try {
            // A failure while closing the pending capture is handed to ResultKt.createFailure, and
            // the rest of the release still runs.
            var pendingCapture = this.pendingCapture;
            if (pendingCapture != null) {
                pendingCapture.descriptor.close();
            }
        } catch (Throwable throwable) {
            ResultKt.createFailure(throwable);
        }
        // The reference is dropped even when close failed, so a later release does not try the
        // same descriptor again.
        pendingCapture = null;
        // Surface and texture entry are freed after the player, and each field is nulled so that
        // repeated calls skip them.
        if (surface != null) surface.release();
        surface = null;
        if (textureEntry != null) textureEntry.release();
        textureEntry = null;
        source = null;
        pendingLink = "";
        lastState = 0;
        // With player now null, this clears the keep-screen-on flag.
        updateKeepScreenOn();
    }

    public final void selectTrack(int trackType, int trackIndex) {
        var player = this.player;
        // Without a player the call is ignored instead of failing.
        if (player == null) return;

        player.I();
        q1.i_2 trackParameters = ((q1.o) player.i).l();
        var parametersBuilder = new q1.h_2(trackParameters);
        parametersBuilder.a(trackType);
        // The pair -1 with track type 3 means none: that type is turned off and pendingLink is
        // cleared, whereas -1 with any other type throws below.
        if (trackIndex == -1 && trackType == 3) {
            pendingLink = "";
            parametersBuilder.e(trackType, true);
        } else {
            // Any other negative id is rejected with IllegalArgumentException, which the caller
            // has to handle.
            if (trackIndex < 0) throw new IllegalArgumentException("Failed requirement.");
            player.I();
            List trackGroups = player.Z.i.d.a;
            Intrinsics.checkNotNullExpressionValue(trackGroups, "getGroups(...)");
            // Track ids are group index * 256 + index within the group.
            int groupIndex = trackIndex / 256;
            var tracksGroup = (w0.v0_2) (groupIndex >= 0 && groupIndex < trackGroups.size() ? trackGroups.get(groupIndex) : null);
            if (tracksGroup == null) throw new IllegalArgumentException();
            
            var trackGroup = tracksGroup.b;
            // Example: id 513 gives group 513 / 256 = 2 and index 513 % 256 = 1.
            int trackIndexInGroup = trackIndex % 256;
            boolean isTypeMatching = trackGroup.c == trackType;
            // The index must be below the group's count, and its entry in the group's per-track
            // array must equal 4, the same test getTracks uses to list a track.
            boolean isTrackIndexValid = !(trackIndexInGroup >= tracksGroup.a || tracksGroup.d[trackIndexInGroup] != 4);
            
            if (isTypeMatching && isTrackIndexValid) {
                // The builder's map gets one entry keyed by this group, built from the group and
                // the index within it.
                parametersBuilder.e(trackType, false);
                var trackOverride = new w0.r0_2(trackGroup, trackIndexInGroup);
                var group = trackOverride.a;
                parametersBuilder.a(group.c);
                parametersBuilder.r.put(group, trackOverride);
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        // Nothing changes on the player until this call applies the rebuilt parameters.
        player.C(new q1.i_2(parametersBuilder));
    }

    public final List getTracks(int trackType) {
        var player = this.player;
        List emptyList = CollectionsKt.emptyList();
        // A missing player yields an empty list, not null.
        if (player == null) return emptyList;

        player.I();
        Iterable trackGroups = player.Z.i.d.a;
        Intrinsics.checkNotNullExpressionValue(trackGroups, "getGroups(...)");

        var allTracks = new ArrayList();

        int groupIndex = 0;
        for (Object trackGroupObject : trackGroups) {
            // Every group advances the index, skipped ones included, so ids keep the group's real
            // position and selectTrack finds the same group again.
            int index = groupIndex;
            groupIndex++;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            var trackGroupInfo = (w0.v0_2) trackGroupObject;
            Collection groupTracks;
            // Only the first 128 groups and 256 tracks per group fit into the track id.
            if (trackGroupInfo.b.c == trackType && index <= 0x7F) {
                IntRange trackRanges = RangesKt.until(0, Math.min(trackGroupInfo.a, 256));
                var selectedIndices = new ArrayList<Integer>();
                for (Object rangeValue : trackRanges) {
                    int selectedIndex = ((Number) rangeValue).intValue();
                    // Only tracks whose entry equals 4 are listed, matching the check in
                    // selectTrack.
                    if (trackGroupInfo.d[selectedIndex] == 4) {
                        selectedIndices.add(selectedIndex);
                    }
                }
                var tracks = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectedIndices, 10));
                groupTracks = tracks;
                for (int selectedIndex : selectedIndices) {
                    var format = trackGroupInfo.b.d[selectedIndex];
                    Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                    // Example: group 1, track 3 gives id 259; a missing label falls back to the
                    // language and then to an empty string.
                    var formatMap = MapsKt.mapOf(
                            new Pair("id", Integer.valueOf(index * 256 + selectedIndex)),
                            new Pair("language", format.d != null ? format.d : ""),
                            new Pair("label", format.b != null ? format.b : format.d != null ? format.d : ""),
                            new Pair("selected", trackGroupInfo.e[selectedIndex]));
                    tracks.add(formatMap);
                }
            } else {
                groupTracks = emptyList;
            }
            CollectionsKt.addAll(allTracks, groupTracks);
        }
        // Only the first 32 collected tracks are returned, in group order.
        return CollectionsKt.take(allTracks, 32);
    }

}
