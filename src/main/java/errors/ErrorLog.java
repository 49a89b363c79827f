package errors;

import android.media.AudioManager;

import java.net.URI;

public final class ErrorLog {
    /** Cached audio service; written by the push tasks and never read. */
    public static volatile AudioManager audioManager;

    private ErrorLog() {
    }

    /** The remains of a runCatching: the failure is dropped. */
    public static void record(Throwable error) {
    }

    /**
     * True only for an https URL whose raw authority is exactly the site-party host, so a port or
     * user info fails; the caller checks the path.
     */
    public static boolean isAllowedUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && "webparty.example".equals(uri.getRawAuthority());
        } catch (Exception e) {
            return false;
        }
    }
}
