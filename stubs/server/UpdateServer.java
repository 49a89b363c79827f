// Stand-in for the app's update server: serves the release manifest and the release APK over HTTP on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * GET /downloads/android/stable.json answers a manifest for the current release, built from the
 * APK bytes this server serves for it (their size and SHA-256); GET
 * /downloads/android/welriza-&lt;build&gt;.apk answers those bytes for the build named in the path,
 * with a true Content-Length. With tamper set, one byte of each APK changes on the way (same
 * length), so the manifest's SHA-256 no longer fits what arrives. bytesPerSecond &gt; 0 throttles
 * APK bodies so a download can be watched and cancelled. Anything else is 404.
 */
public final class UpdateServer {
    private static final Pattern APK = Pattern.compile("^/downloads/android/welriza-([0-9]{1,3})\\.apk$");

    private final HttpServer server;
    private final int size;
    private final int bytesPerSecond;
    private volatile int build = 1;
    private volatile String version = "1.0.1";
    private volatile String notes = "";
    private volatile int minimumBuild;
    private volatile boolean tamper;

    public UpdateServer(int size, int bytesPerSecond) throws IOException {
        this.size = size;
        this.bytesPerSecond = bytesPerSecond;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "update-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The manifest URL to set as welriza.update.manifest, e.g. http://127.0.0.1:40123/downloads/android/stable.json. */
    public String manifestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/android/stable.json";
    }

    public void setRelease(int build, String version, String notes, int minimumBuild, boolean tamper) {
        this.build = build;
        this.version = version;
        this.notes = notes;
        this.minimumBuild = minimumBuild;
        this.tamper = tamper;
    }

    /** The APK bytes of a build: a zip local-header magic, then bytes drawn from the build as seed. */
    public byte[] apk(int build) {
        byte[] bytes = new byte[size];
        new Random(build).nextBytes(bytes);
        System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, bytes, 0, 4);
        return bytes;
    }

    public static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher apk = APK.matcher(path);
        byte[] body;
        String type;
        if (!"GET".equals(exchange.getRequestMethod())) {
            body = null;
            type = null;
        } else if (path.equals("/downloads/android/stable.json")) {
            String origin = "http://127.0.0.1:" + server.getAddress().getPort();
            int current = build;
            byte[] bytes = apk(current);
            JSONObject artifacts = new JSONObject();
            try {
                for (String abi : new String[] {"armeabi-v7a", "arm64-v8a", "x86_64"}) {
                    artifacts.put(abi, new JSONObject().put("url", origin + "/downloads/android/welriza-" + current
                            + ".apk").put("bytes", bytes.length).put("sha256", sha256(bytes)));
                }
                body = new JSONObject().put("schema", 1).put("package", "com.welriza.welriza_app")
                        .put("channel", "stable").put("build", current).put("version", version).put("notes", notes)
                        .put("minimum_build", minimumBuild).put("artifacts", artifacts).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            type = "application/json";
        } else if (apk.matches()) {
            body = apk(Integer.parseInt(apk.group(1)));
            if (tamper) {
                body[body.length / 2] ^= 1;
            }
            type = "application/vnd.android.package-archive";
        } else {
            body = null;
            type = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 404 : 405, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            int chunk = 8192;
            for (int at = 0; at < body.length; at += chunk) {
                int count = Math.min(chunk, body.length - at);
                output.write(body, at, count);
                output.flush();
                if (bytesPerSecond > 0 && type.endsWith("archive")) {
                    Thread.sleep(count * 1000L / bytesPerSecond);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancel disconnects).
        } finally {
            exchange.close();
        }
    }
}
