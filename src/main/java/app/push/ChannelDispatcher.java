/*
 * Routes Flutter method-channel calls to a handler picked by the kind fixed at construction, and
 * for kind 17 opens an InputStream over an owned file descriptor instead. Player calls run on the
 * calling thread and turn argument or state failures into invalid_args. Session calls are
 * registered on the download bridge's task queue, run on IoExecutors.executor, and are answered
 * through that ResultCallback. Commands that reset the nonce hold the bridge's leases around
 * execute and release them in a finally block. Each web-view kind accepts one method name and
 * answers notImplemented for every other.
 */
package app.push;

import com.welriza.welriza_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.sentry.flutter.FlutterAction;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The app's method-call dispatcher. kind selects what target is: 16 PlayerController,
 * 17 an OwnedFileDescriptor served as a DataSource.Factory, 20 CheckoutChannel (the session
 * methods and takeOrderLink), 21 CreatorWebView, 22 WebViewHost, 23 SitePartyViewFactory.
 */
public final class ChannelDispatcher implements MethodChannel.MethodCallHandler, b1.g_2 {
    /**
     * Read on every call to choose the branch; target is then cast to the type that kind expects,
     * so a mismatched pair fails with ClassCastException on first use.
     */
    public final int kind;
    public final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 16:
                onPlayerCall((PlayerController) target, call, result);
                return;
            case 20:
                // Names outside SessionCommand.VALID_ACTIONS go to a fresh ChannelHandler built on
                // the same activity, created anew for each call.
                if (SessionCommand.VALID_ACTIONS.contains(call.method)) {
                    onSessionCall(((CheckoutChannel) target).activity, call, result);
                } else {
                    new ChannelHandler(((CheckoutChannel) target).activity, 0).onMethodCall(call, result);
                }
                return;
            case 21: {
                CreatorWebView view = (CreatorWebView) target;
                if (!"load".equals(call.method)) {
                    result.notImplemented();
                    return;
                }
                // Once loaded, the host page also comes back on every reactivation (setActive).
                if (!view.disposed) {
                    view.hostReady = true;
                    // An inactive view only gets hostReady set here; onResume and the asset load
                    // are not done in this call.
                    if (view.active) {
                        view.webView.onResume();
                        view.webView.loadUrl("https://appassets.androidplatform.net/creator-signature/host.html");
                    }
                }
                result.success(null);
                return;
            }
            case 22: {
                WebViewHost host = (WebViewHost) target;
                if (!"setAppearance".equals(call.method)) {
                    result.notImplemented();
                    return;
                }
                // The new appearance goes to the page as a theme message (PushDispatchTask kind 11).
                java.util.LinkedHashMap appearance = app.util.ErrorLog.toLinkedMap(call.arguments);
                // Arguments that toLinkedMap cannot turn into a map come back as null and are
                // refused before anything is posted.
                if (appearance == null) {
                    result.error("invalid_args", "Expected an appearance map", null);
                    return;
                }
                // Posted to the web view's own thread, so success(null) is answered before the
                // theme message reaches the page.
                host.webView.post(new app.push.tasks.PushDispatchTask(host, 11, appearance));
                result.success(null);
                return;
            }
            case 23: {
                SitePartyViewFactory factory = (SitePartyViewFactory) target;
                if (!"exitCustomView".equals(call.method)) {
                    result.notImplemented();
                    return;
                }
                // Replies whether a fullscreen video was shown and is now closed.
                WebViewHost view = factory.currentView;
                // With no current view the reply is false and exitCustomView is not called.
                result.success(view != null && view.exitCustomView());
                return;
            }
            default:
                // Kind 17 is a data-source factory and takes no method calls.
                throw new IllegalStateException("No method handler for kind " + kind);
        }
    }

    /**
     * welriza/checkout session methods on the session store that the download bridge reads, off the
     * main thread. A failed or refused command answers session_storage. While a command that
     * resets the nonce runs, the bridge's leases are held, so nothing is accepted for the old
     * nonce, and the release clears what was.
     */
    private static void onSessionCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        NativeDownloadBridge bridge = activity.pushHandler;
        // Registered before the command is built, so a failure in the SessionCommand constructor
        // is still answered through this callback by the outer catch.
        ResultCallback callback = bridge.taskQueue.register(new FirebaseIntentTask(result, 0));
        try {
            SessionCommand command = new SessionCommand(call.method, (String) call.argument("key"), (String) call.argument("value"));
            IoExecutors.executor.execute(() -> {
                Object value;
                // The hold comes before the try, so the finally block's release always pairs with
                // it.
                if (command.resetsNonce) bridge.leases.hold();
                try {
                    value = command.execute(bridge.preferences, new FlutterAction(2, activity));
                } catch (RuntimeException e) {
                    // The error is delivered inside the catch, before the finally releases the
                    // leases. A successful value is delivered only after the release.
                    callback.deliver(null, true);
                    return;
                } finally {
                    if (command.resetsNonce) bridge.leases.release();
                }
                callback.deliver(value, false);
            });
        } catch (RuntimeException e) {
            // Reached when the SessionCommand constructor throws (for example, a non-String key
            // gives ClassCastException) or when the executor refuses the task.
            callback.deliver(null, true);
        }
    }

    /**
     * welriza/player: one method per player member. Every other name goes to the download bridge,
     * which serves its allowedActions and answers notImplemented for the rest.
     */
    private static void onPlayerCall(PlayerController pc, MethodCall call, MethodChannel.Result result) {
        // Non-map arguments are read as an empty map, so any required numeric argument then fails
        // its check and is answered as invalid_args.
        java.util.Map<?, ?> arguments = call.arguments instanceof java.util.Map ? (java.util.Map<?, ?>) call.arguments : java.util.Collections.emptyMap();
        d1.i0_2 player = pc.player;
        d4.h_2 volume = pc.pushSession;
        var window = pc.activity.getWindow();
        var attributes = window.getAttributes();
        try {
            switch (call.method) {
                case "captureFrame":
                    pc.captureFrame(result);
                    return;
                case "getTracks":
                    result.success(pc.getTracks((int) NativeDownloadBridge.longArgument("type", arguments)));
                    return;
                case "selectTrack":
                    pc.selectTrack((int) NativeDownloadBridge.longArgument("type", arguments), (int) NativeDownloadBridge.longArgument("id", arguments));
                    result.success(null);
                    return;
                case "play":
                case "pause":
                    // Without a player, play and pause still answer success(null) with no effect.
                    // seekTo and setSpeed do the same once their argument has parsed.
                    if (player != null) {
                        player.I();
                        player.F(1, "play".equals(call.method));
                        pc.updateKeepScreenOn();
                    }
                    result.success(null);
                    return;
                case "seekTo":
                    long positionMs = NativeDownloadBridge.longArgument("positionMs", arguments);
                    if (player != null) player.seekToPosition(positionMs);
                    result.success(null);
                    return;
                case "setSpeed":
                    // Any Number is accepted. An Integer 2 becomes 2.0, then 2.0f for the player.
                    double speed = number("speed", arguments);
                    if (player != null) player.setPlaybackSpeed((float) speed);
                    result.success(null);
                    return;
                case "getState":
                    result.success(player == null ? null : MapsKt.mapOf(new Pair[]{
                            new Pair("state", player.t()),
                            new Pair("playing", player.isPlayingNow()),
                            new Pair("playWhenReady", player.s()),
                            new Pair("position", player.n()),
                            new Pair("duration", player.r()),
                            new Pair("width", player.X.a),
                            new Pair("height", player.X.b),
                            new Pair("subtitle", pc.pendingLink),
                            new Pair("error", pc.source),
                            new Pair("tracksVersion", pc.lastState)
                    }));
                    return;
                case "setBrightness":
                    double brightness = number("value", arguments);
                    // The first change keeps the window's own value, which release() puts back.
                    if (pc.brightness == null) pc.brightness = attributes.screenBrightness;
                    // Clamped to [0.01, 1.0]: 0 becomes 0.01, 1.7 becomes 1.0, and 0.5 stays 0.5.
                    attributes.screenBrightness = (float) Math.max(0.01, Math.min(brightness, 1.0));
                    window.setAttributes(attributes);
                    result.success(null);
                    return;
                case "getBrightness":
                    // A negative window value is answered from the system setting scaled from
                    // 0–255. For example, 128 gives about 0.502, and a missing setting defaults to
                    // 255, giving 1.0.
                    result.success(attributes.screenBrightness >= 0f ? (double) attributes.screenBrightness
                            : android.provider.Settings.System.getInt(pc.activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255) / 255.0);
                    return;
                case "getVolume":
                    result.success(MapsKt.mapOf(new Pair[]{
                            new Pair("fixed", ((kotlin.jvm.functions.Function0) volume.isFixed).invoke()),
                            new Pair("max", ((kotlin.jvm.functions.Function0) volume.max).invoke()),
                            new Pair("current", ((kotlin.jvm.functions.Function0) volume.volume).invoke()),
                            new Pair("player", ((Number) ((kotlin.jvm.functions.Function0) volume.playerVolume).invoke()).doubleValue())
                    }));
                    return;
                case "setVolume":
                    int level = (int) NativeDownloadBridge.longArgument("volume", arguments);
                    // The bounds are inclusive. With a max of 15, both 0 and 15 pass, while 16 or
                    // -1 throw and are answered as invalid_args.
                    if (level < 0 || level > (Integer) ((kotlin.jvm.functions.Function0) volume.max).invoke()) throw new IllegalArgumentException("Invalid volume");
                    // A fixed stream cannot be changed, so it is left alone.
                    if (!(Boolean) ((kotlin.jvm.functions.Function0) volume.isFixed).invoke()) ((kotlin.jvm.functions.Function1) volume.setVolume).invoke(level);
                    result.success(null);
                    return;
                case "setPlayerVolume":
                    ((kotlin.jvm.functions.Function1) volume.setPlayerVolume).invoke((float) number("volume", arguments));
                    result.success(null);
                    return;
                default:
                    // Failures thrown by the download bridge are also caught below when they are
                    // IllegalArgumentException or IllegalStateException.
                    pc.downloads.onMethodCall(call, result);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Only these two exception types become invalid_args with the exception's message. Any
            // other exception leaves onMethodCall uncaught.
            result.error("invalid_args", e.getMessage(), null);
        }
    }

    /**
     * Kind 17: the owned download's bytes from position on, read with pread so the descriptor's own offset
     * never moves. Every read first asks the descriptor's condition and fails once it says no.
     */
    @Override
    public final java.io.InputStream a(android.net.Uri uri, long position) {
        // Only kind 17 serves streams; every other kind throws here.
        if (kind != 17) throw new IllegalStateException("No data source for kind " + kind);
        var owned = (OwnedFileDescriptor) target;
        return new java.io.InputStream() {
            // The position is kept per stream, and pread reads at an explicit offset. Several
            // streams over one descriptor therefore do not move each other's place.
            long offset = position;

            @Override
            public int read() throws java.io.IOException {
                byte[] one = new byte[1];
                // Goes through the array read, so the source check applies. The mask turns byte
                // 0xFF into 255, so it is not mistaken for end of stream (-1).
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }

            @Override
            public int read(byte[] buffer, int at, int count) throws java.io.IOException {
                // The source is checked before every read, so a stream that is already open fails
                // with IOException on its next read once the source returns false.
                if (!(Boolean) owned.source.invoke()) throw new java.io.IOException("Owned download unavailable");
                try {
                    int read = android.system.Os.pread(owned.descriptor.getFileDescriptor(), buffer, at, count, offset);
                    // A pread of 0 means end of file and gives -1, except that a zero-length
                    // request returns 0. Negative counts are not expected here because pread
                    // reports failure by throwing ErrnoException.
                    if (read <= 0) return count == 0 ? 0 : -1;
                    offset += read;
                    return read;
                } catch (android.system.ErrnoException e) {
                    throw new java.io.IOException(e);
                }
            }
        };
    }

    private static double number(String key, java.util.Map<?, ?> arguments) {
        // The key must map to a Number. A missing key or a String such as "1.5" throws
        // IllegalArgumentException, which the caller answers as invalid_args.
        if (!(arguments.get(key) instanceof Number)) throw new IllegalArgumentException("Invalid numeric argument");
        return ((Number) arguments.get(key)).doubleValue();
    }
}
