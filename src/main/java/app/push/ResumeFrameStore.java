package app.push;

import android.content.Context;
import android.util.AtomicFile;

import app.prefs.EncryptedPrefs;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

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
        throw new UnsupportedOperationException("issue 4");
    }

    public static String buildFrameKey(Map arguments) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static AtomicFile atomicFileFor(File directory, String key) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static SecretKey getOrCreateKey() {
        throw new UnsupportedOperationException("issue 4");
    }

    public static LinkedHashMap<String, Object> parseFrameMap(Object frame) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static boolean isNonceValid(ResumeFrameStore store, String nonce) {
        throw new UnsupportedOperationException("issue 4");
    }
}
