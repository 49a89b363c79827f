// Stand-in for the app's download file server: serves one generated MP4 over HTTP on 127.0.0.1, with range requests.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET for any path with the same body: 200 with Content-Length and a strong ETag
 * (from the SHA-256 of the bytes), or 206 with Content-Range for "Range: bytes=a-" / "bytes=a-b"
 * when If-Range is absent or equals the ETag; 416 past the end. No redirects, no compression.
 * setVersion switches to another representation (other bytes, so another ETag). bytesPerSecond > 0
 * throttles bodies so a transfer can be watched and paused.
 */
public final class RangeFileServer {
    private static final Pattern RANGE = Pattern.compile("^bytes=([0-9]+)-([0-9]*)$");

    private final HttpServer server;
    private final int size;
    private final int bytesPerSecond;
    private final List<String> requests = new ArrayList<>();
    private volatile byte[] body;
    private volatile String etag;

    public RangeFileServer(int port, int size, int bytesPerSecond) throws IOException {
        this.size = size;
        this.bytesPerSecond = bytesPerSecond;
        setVersion(1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "range-file-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The origin to allow, e.g. http://127.0.0.1:18931. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An ISO-BMFF file: an ftyp box, then bytes drawn from the version as seed. */
    public synchronized void setVersion(int version) {
        byte[] bytes = new byte[size];
        new Random(version).nextBytes(bytes);
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, bytes, 0, Math.min(ftyp.length, size));
        body = bytes;
        etag = "\"" + UpdateServer.sha256(bytes).substring(0, 32) + "\"";
    }

    /** Serves these bytes instead (e.g. a generated media file). */
    public synchronized void setBody(byte[] bytes) {
        body = bytes;
        etag = "\"" + UpdateServer.sha256(bytes).substring(0, 32) + "\"";
    }

    public String etag() {
        return etag;
    }

    public byte[] body() {
        return body;
    }

    /** The requests seen since the last call, as "METHOD path [Range] [If-Range] -> status". */
    public synchronized List<String> takeRequests() {
        List<String> taken = new ArrayList<>(requests);
        requests.clear();
        return taken;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] bytes;
        String tag;
        synchronized (this) {
            bytes = body;
            tag = etag;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        long start = 0;
        long end = bytes.length - 1;
        int status = 200;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // A Range with a stale If-Range gets the whole new representation, as HTTP says.
        if (matcher != null && matcher.matches() && (ifRange == null || ifRange.equals(tag))) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            status = start < bytes.length && start <= end ? 206 : 416;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        }
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (range != null ? " Range: " + range : "") + (ifRange != null ? " If-Range: " + ifRange : "")
                    + " -> " + status);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (status == 405 || status == 416) {
            if (status == 416) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("ETag", tag);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        if (status == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(status, length);
        try (OutputStream output = exchange.getResponseBody()) {
            int chunk = 16384;
            for (long at = start; at <= end; at += chunk) {
                int count = (int) Math.min(chunk, end + 1 - at);
                output.write(bytes, (int) at, count);
                output.flush();
                if (bytesPerSecond > 0) {
                    Thread.sleep(count * 1000L / bytesPerSecond);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a pause closes the connection).
        } finally {
            exchange.close();
        }
    }
}
