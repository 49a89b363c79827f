package app.push;

import java.io.IOException;
import java.util.Map;

/**
 * POSTs a JSON body to the app backend under the request's deadline, with the session cookies
 * and, when given, a bearer token.
 */
public final class JsonPostClient {
    public final CancellableRequest cancellable;
    public final String cookieHeader;

    public JsonPostClient(CancellableRequest request, String cookieHeader) {
        this.cancellable = request;
        this.cookieHeader = cookieHeader;
    }

    /**
     * The reply object as a map. 408, 429 and 5xx throw IOException; any other non-2xx status
     * throws IllegalStateException.
     */
    public final Object request(String path, String bearerToken, Map body) throws IOException {
        throw new UnsupportedOperationException("issue 7");
    }
}
