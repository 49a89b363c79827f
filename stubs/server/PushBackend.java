// Stand-in for the app backend's app-auth service: session, account overview and native-push refresh over HTTP on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * POST /service/app-auth/v2/session with a wordpress_logged_in_* cookie answers {"id", "token"}: the account
 * signed in and a bearer token derived from the cookie header (SHA-256), which the server then knows.
 * POST …/account/overview with a known bearer token answers {"id"} of its account. POST
 * …/account/native-push/refresh with a known bearer token and {device_id, device_secret, binding, sequence, token}
 * registers the token: a sequence above the binding's last one is accepted and becomes the last, any other is
 * rejected and the reply names last + 1. The reply's preferences are the account's; with wrongBinding set it names
 * another binding. No login cookie or an unknown token is 401, a malformed body 400. Each request is recorded.
 */
public final class PushBackend {
    private static final String BASE = "/service/app-auth/v2";

    private final HttpServer server;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSequence = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private volatile long account = 1;
    private volatile JSONObject preferences = new JSONObject();
    private volatile boolean wrongBinding;

    public PushBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "push-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The base URL to set as welriza.api.base. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The account the login cookie belongs to and the push preferences registered for it. */
    public void setAccount(long account, JSONObject preferences) {
        this.account = account;
        this.preferences = preferences;
    }

    public void setWrongBinding(boolean wrongBinding) {
        this.wrongBinding = wrongBinding;
    }

    public void setLastSequence(String binding, long sequence) {
        lastSequence.put(binding, sequence);
    }

    /** The requests seen since the last call: the path, then the body for a refresh. */
    public synchronized List<String> takeRequests() {
        List<String> taken = new ArrayList<>(requests);
        requests.clear();
        return taken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(path.endsWith("/refresh") ? path + " " + body : path);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long owner = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        try {
            JSONObject in = new JSONObject(body);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null);
            } else if (path.equals(BASE + "/session")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookie == null || !cookie.matches("(.*; )?wordpress_logged_in_[A-Za-z0-9_]+=[^;]+(;.*)?")) {
                    reply(exchange, 401, null);
                    return;
                }
                String token = "at-" + UpdateServer.sha256(cookie.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
                tokens.put(token, account);
                reply(exchange, 200, new JSONObject().put("id", account).put("token", token));
            } else if (owner == null) {
                reply(exchange, 401, null);
            } else if (path.equals(BASE + "/account/overview")) {
                reply(exchange, 200, new JSONObject().put("id", owner));
            } else if (path.equals(BASE + "/account/native-push/refresh")) {
                String binding = in.getString("binding");
                long sequence = in.getLong("sequence");
                if (!in.getString("device_id").matches("[0-9a-f]{32}") || !in.getString("device_secret").matches("[0-9a-f]{64}")
                    || !binding.matches("[0-9a-f]{64}") || sequence < 1 || in.getString("token").isEmpty()) {
                    reply(exchange, 400, null);
                    return;
                }
                long last = lastSequence.getOrDefault(binding, 0L);
                boolean accepted = sequence > last;
                if (accepted) {
                    lastSequence.put(binding, sequence);
                }
                String named = wrongBinding ? (binding.charAt(0) == 'a' ? "b" : "a") + binding.substring(1) : binding;
                reply(exchange, 200, new JSONObject().put("saved", true).put("registered", true).put("binding", named)
                    .put("preferences", preferences).put("sequence", accepted ? sequence : last + 1).put("accepted", accepted));
            } else {
                reply(exchange, 404, null);
            }
        } catch (org.json.JSONException e) {
            reply(exchange, 400, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
