/*
 * Runs one time-limited request session. execute fixes an absolute deadline and builds a cookie
 * header from the identity's deviceId JSON. It then gives the caller's block a SessionRepository
 * over a JsonPostClient that holds this instance and the header. remainingMillis is the budget
 * check shared with that client, and cancel makes it fail at once. Exceptions raised inside
 * execute surface as ConnectionUnavailableException: retryable for I/O and timeouts, not retryable
 * for bad input such as malformed cookie JSON.
 */
package app.push;

import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CancellableRequest {
    /**
     * Absolute deadline in SystemClock.elapsedRealtime milliseconds; written by execute and
     * compared against by remainingMillis.
     */
    public long deadline;
    /**
     * volatile, so a cancel call on another thread sees the most recently stored connection.
     */
    public volatile HttpURLConnection connection;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    // Builds a cookie header from a JSON object of wordpress_* cookies; any other entry is rejected.
    public static String buildCookieHeader(String cookieJson) throws JSONException, ConnectionUnavailableException {
        JSONObject json = new JSONObject(cookieJson);
        ArrayList cookies = new ArrayList();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = null;
            String key = keys.next();
            Object value = json.get(key);
            Object cookieValue = null;
            // A value that is not a String, such as a number, a nested object or JSONObject.NULL,
            // leaves name null and falls to the else branch, which rejects the whole header.
            if (value instanceof String) {
                name = key;
                cookieValue = value;
            }
            if (name != null && cookieValue != null) {
                // matches() requires the whole name to fit: "wordpress_sec_1" passes, while "wp_x"
                // or a bare "wordpress_" with nothing after the underscore is rejected.
                if (!Pattern.compile("wordpress_[A-Za-z0-9_]+").matcher(name).matches()) {
                    throw new ConnectionUnavailableException(false);
                }
                String text = (String) cookieValue;
                // Each value must be 1 to 8192 characters long.
                if (text.length() < 1 || text.length() >= 8193) {
                    throw new ConnectionUnavailableException(false);
                }
                for (int i = 0; i < text.length(); i++) {
                    char cCharAt = text.charAt(i);
                    // Only printable ASCII from '!' (33) to '~' (126) is allowed, minus ';' and
                    // ','. A space, a control character or any non-ASCII character rejects the
                    // header.
                    if ('!' > cCharAt || cCharAt >= 127 || cCharAt == ';' || cCharAt == ',') {
                        throw new ConnectionUnavailableException(false);
                    }
                }
                cookies.add(new Pair(key, cookieValue));
            } else {
                throw new ConnectionUnavailableException(false);
            }
        }
        // An empty JSON object is rejected, and so is one with more than 8 cookies.
        if (cookies.isEmpty() || cookies.size() > 8) {
            throw new ConnectionUnavailableException(false);
        }
        // Pairs are sorted by OrderComparator(5) and each is rendered by SessionFunction(14). They
        // are joined with "; ", using no prefix or postfix and no limit (-1), so the "..."
        // truncation marker never applies.
        return CollectionsKt.joinToString(CollectionsKt.sortedWith(cookies, new OrderComparator(5)), "; ", "", "", -1, "...", new SessionFunction(14));
    }

    /**
     * Converts recursively and keeps the JSON key iteration order in a LinkedHashMap.
     * JSONObject.NULL becomes null, nested objects become maps, and arrays and other values are
     * stored unchanged.
     */
    public static LinkedHashMap toMap(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        Sequence sequence = SequencesKt.asSequence(keys);
        Iterator it = sequence.iterator();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        while (it.hasNext()) {
            Object next = it.next();
            String key = (String) next;
            Object obj = json.get(key);
            if (Intrinsics.areEqual(obj, JSONObject.NULL)) {
                obj = null;
            } else if (obj instanceof JSONObject) {
                obj = toMap((JSONObject) obj);
            }
            linkedHashMap.put(next, obj);
        }
        return linkedHashMap;
    }

    public final void cancel() {
        // The flag is set before disconnecting, so the next remainingMillis call throws even when
        // no connection has been stored yet.
        this.cancelled.set(true);
        HttpURLConnection httpsURLConnection = this.connection;
        if (httpsURLConnection != null) {
            httpsURLConnection.disconnect();
        }
    }

    public final Object execute(NativePushIdentity pushIdentity, long timeoutMillis, Function1 block) throws ConnectionUnavailableException {
        // Example: a timeoutMillis of 10000 at elapsed time 50000 gives a deadline of 60000.
        this.deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        try {
            String cookieHeader = buildCookieHeader(pushIdentity.deviceId);
            Object result = block.invoke(new SessionRepository(new JsonPostClient(this, cookieHeader)));
            // The budget is checked again after the block returns. If time ran out or cancel ran
            // meanwhile, this throws a retryable exception and the computed result is discarded.
            remainingMillis();
            return result;
        } catch (ConnectionUnavailableException e) {
            // Rethrown unchanged so that its retryable flag survives the general catch below.
            throw e;
        } catch (Exception e) {
            // The Kotlin block may throw an undeclared IOException.
            if (e instanceof IOException) {
                throw new ConnectionUnavailableException(true);
            }
            throw new ConnectionUnavailableException(false);
        }
    }

    /**
     * Returns the time left, capped at 4000 ms. With a deadline of 60000: at 57500 it returns
     * 2500, at 50000 it returns 4000, and at 60000 or later (or after cancel) it throws a
     * retryable exception. The int cast cannot overflow because of the cap.
     */
    public final int remainingMillis() throws ConnectionUnavailableException {
        long remaining = this.deadline - SystemClock.elapsedRealtime();
        if ((!this.cancelled.get()) && remaining > 0) {
            return (int) (remaining <= 4000 ? remaining : 4000L);
        }
        throw new ConnectionUnavailableException(true);
    }

}
