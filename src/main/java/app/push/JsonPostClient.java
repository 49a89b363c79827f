package app.push;

import android.app.ActivityThread;

import com.welriza.welriza_app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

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
        // The backend's base URL is the string resource welriza_api_base, unless the system
        // property welriza.api.base names another.
        String base = System.getProperty("welriza.api.base");
        if (base == null) {
            base = ActivityThread.currentApplication().getString(R.string.welriza_api_base);
        }
        int timeout;
        try {
            timeout = cancellable.remainingMillis();
        } catch (ConnectionUnavailableException e) {
            // Cancelled or past the deadline: retryable, as any I/O failure.
            throw new IOException(e);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        cancellable.connection = connection;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookieHeader);
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            byte[] payload = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            if (status == 408 || status == 429 || status >= 500) {
                throw new IOException("HTTP " + status);
            }
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            return CancellableRequest.toMap(new JSONObject(reply.toString(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            connection.disconnect();
        }
    }
}
