// Stand-in for media3's DefaultHttpDataSource.Factory with default request properties (package b1; the name is never spelled by the app).
package b1;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpDataSourceFactory implements g_2 {
    /** Sent with every request. */
    public final Map<String, String> requestProperties;

    public HttpDataSourceFactory(Map<String, String> requestProperties) {
        this.requestProperties = requestProperties;
    }

    @Override
    public InputStream a(Uri uri, long position) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        for (Map.Entry<String, String> header : requestProperties.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (position > 0) {
            connection.setRequestProperty("Range", "bytes=" + position + "-");
        }
        int status = connection.getResponseCode();
        if (status != 200 && status != 206) {
            connection.disconnect();
            throw new IOException("Response code: " + status);
        }
        InputStream input = connection.getInputStream();
        // A server that ignores the range sends the whole body, so the bytes before position are skipped.
        for (long skip = status == 200 ? position : 0; skip > 0; ) {
            long skipped = input.skip(skip);
            if (skipped <= 0) {
                if (input.read() < 0) throw new IOException("Unexpected end of stream");
                skipped = 1;
            }
            skip -= skipped;
        }
        return input;
    }
}
