package app.push;

import android.content.Context;
import android.util.AtomicFile;

import app.prefs.EncryptedPrefs;
import app.replay.ReplayTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.SecretKey;

/**
 * Handles "welriza/resume-frames": sealed resume frames under the no-backup directory, one file
 * per owner, profile, type and content. closed stops every later read and write.
 */
public final class ResumeFrameStore implements MethodChannel.MethodCallHandler {
    public volatile boolean closed;
    public final EncryptedPrefs settings;
    public final File directory;

    public ResumeFrameStore(Context context, EncryptedPrefs settings) {
        this.settings = settings;
        // Canonical, because ReplayTask refuses a frame file whose canonical path differs from
        // its absolute one.
        try {
            this.directory = new File(context.getNoBackupFilesDir(), "resume-frames").getCanonicalFile();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        this.directory.mkdirs();
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"read".equals(call.method) && !"write".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // A closed store, arguments that are not a map or a full executor answer null.
        if (closed || !(call.arguments instanceof Map)) {
            result.success(null);
            return;
        }
        try {
            IoExecutors.executor.execute(new ReplayTask(this, call.arguments, call, result, 7));
        } catch (RejectedExecutionException exception) {
            result.success(null);
        }
    }

    /**
     * owner_profile_type_content, the file name stem and the GCM associated data. Ids are Integer
     * or Long in 1..2^53-1 and the type is movie or episode.
     */
    public static String buildFrameKey(Map arguments) {
        long owner = frameNumber(arguments.get("owner_id"));
        long profile = frameNumber(arguments.get("profile_id"));
        long content = frameNumber(arguments.get("content_id"));
        Object type = arguments.get("content_type");
        if (owner < 1 || profile < 1 || content < 1 || Math.max(owner, Math.max(profile, content)) > 9007199254740991L
                || !("movie".equals(type) || "episode".equals(type))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return owner + "_" + profile + "_" + type + "_" + content;
    }

    public static AtomicFile atomicFileFor(File directory, String key) {
        return new AtomicFile(new File(directory, key + ".sealed"));
    }

    /** Purpose 3 is encrypt|decrypt; AES-256, GCM, no padding, created once under the lock. */
    public static SecretKey getOrCreateKey() throws Exception {
        return EncryptedPrefs.getOrCreateKey("welriza.resume-frames.v1");
    }

    /**
     * Exactly the keys of a captured frame, within the capture's limits (FrameCaptureListener,
     * PlayerController.captureFrame): version 1, "jpeg", 8..163840 bytes, 0 < position_ms <
     * duration_ms <= 86,400,000, width and height 16..320. A new map with the times as Long.
     */
    public static LinkedHashMap<String, Object> parseFrameMap(Object frame) {
        if (!(frame instanceof Map)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Map values = (Map) frame;
        Object bytes = values.get("bytes");
        long version = frameNumber(values.get("version"));
        long position = frameNumber(values.get("position_ms"));
        long duration = frameNumber(values.get("duration_ms"));
        long width = frameNumber(values.get("width"));
        long height = frameNumber(values.get("height"));
        if (values.size() != 7 || version != 1 || !"jpeg".equals(values.get("encoding")) || !(bytes instanceof byte[])
                || ((byte[]) bytes).length < 8 || ((byte[]) bytes).length > 163840 || position <= 0 || duration <= position
                || duration > 86_400_000L || width < 16 || width > 320 || height < 16 || height > 320) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        LinkedHashMap<String, Object> parsed = new LinkedHashMap<>();
        parsed.put("version", 1);
        parsed.put("encoding", "jpeg");
        parsed.put("position_ms", position);
        parsed.put("duration_ms", duration);
        parsed.put("width", (int) width);
        parsed.put("height", (int) height);
        parsed.put("bytes", bytes);
        return parsed;
    }

    public static boolean isNonceValid(ResumeFrameStore store, String nonce) {
        return !store.closed && nonce.equals(store.settings.read("nonce"));
    }

    private static long frameNumber(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return ((Number) value).longValue();
    }
}
