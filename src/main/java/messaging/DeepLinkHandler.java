package messaging;

import java.net.URI;

/**
 * Holds the one pending entry link. An accepted VIEW link replaces any older one, and
 * consumePendingPath hands it out once. Every access to n is synchronized on the handler.
 */
public final class DeepLinkHandler {
    /** The pending path (with "?query" when present), or null. */
    public Object n;

    public DeepLinkHandler(int unused) {}

    public final synchronized String consumePendingPath() {
        String path = (String) n;
        n = null;
        return path;
    }

    /**
     * Accepts a VIEW intent whose data is an absolute https link without control characters,
     * user-info or fragment, and stores its raw path and query.
     */
    public final boolean handleIntent(String action, String data) {
        if (!"android.intent.action.VIEW".equals(action) || data == null) {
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
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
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
