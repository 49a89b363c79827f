package messaging;

import java.net.URI;
import java.util.Locale;

/**
 * Holds the one pending entry link. An accepted VIEW link replaces any older one, and
 * consumePendingPath hands it out once. Every access to n is synchronized on the handler.
 */
public final class DeepLinkHandler {
    /** The app's web host: only https links to it are entry links. */
    public static final String WEB_HOST = "welriza.example";

    /** The pending path (with "?query" when present), or null. */
    public Object n;

    public DeepLinkHandler(int unused) {}

    public final synchronized String consumePendingPath() {
        String path = (String) n;
        n = null;
        return path;
    }

    /**
     * Accepts a VIEW intent whose data is an https link to WEB_HOST of at most 2048 characters,
     * without control characters, user-info, port or fragment, and stores its raw path and query.
     */
    public final boolean handleIntent(String action, String data) {
        if (!"android.intent.action.VIEW".equals(action) || data == null || data.length() > 2048) {
            return false;
        }
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) < ' ') {
                return false;
            }
        }
        URI uri;
        try {
            uri = new URI(data);
        } catch (Exception exception) {
            return false;
        }
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !WEB_HOST.equals(host.toLowerCase(Locale.ROOT))
                || uri.getPort() != -1 || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            return false;
        }
        String rawPath = uri.getRawPath();
        String path = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
        if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
        }
        synchronized (this) {
            n = path;
        }
        return true;
    }
}
