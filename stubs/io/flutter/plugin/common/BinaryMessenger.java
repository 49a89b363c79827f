// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter embedding; R8 names n.x, d7.f_2): routes method calls
// by channel name between the app's handlers and a driver that plays the Dart side.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    // ---- native side ----

    /** A null handler removes the one registered for the channel. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        synchronized (handlers) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /**
     * A call from the app to Dart: recorded for sentToDart, then answered on the main looper by the
     * Dart handler set for the channel, or with notImplemented when there is none.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        checkValue(call.arguments);
        MethodChannel.MethodCallHandler dart;
        synchronized (sent) {
            List<MethodCall> calls = sent.get(channel);
            if (calls == null) {
                calls = new ArrayList<>();
                sent.put(channel, calls);
            }
            calls.add(call);
            dart = dartHandlers.get(channel);
        }
        final MethodChannel.MethodCallHandler dartHandler = dart;
        final Reply reply = new Reply(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dartHandler == null) {
                reply.notImplemented();
            } else {
                dartHandler.onMethodCall(call, reply);
            }
        });
    }

    // ---- driver (Dart) side ----

    /**
     * Sends a call from Dart to the channel's handler, on the main looper (inline when already on
     * it, otherwise posted). A RuntimeException thrown before any reply becomes
     * error("error", message, stack trace); the returned Reply holds the first outcome.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        checkValue(arguments);
        final Reply reply = new Reply(null);
        final MethodCall call = new MethodCall(method, arguments);
        Runnable dispatch = () -> {
            MethodChannel.MethodCallHandler handler;
            synchronized (handlers) {
                handler = handlers.get(channel);
            }
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                if (reply.isDone()) {
                    throw e;
                }
                StringWriter stack = new StringWriter();
                e.printStackTrace(new PrintWriter(stack));
                reply.error("error", e.getMessage(), stack.toString());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dispatch);
        }
        return reply;
    }

    /** Sets (or with null removes) the Dart-side handler that answers the app's invokeMethod calls. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        synchronized (sent) {
            if (handler == null) {
                dartHandlers.remove(channel);
            } else {
                dartHandlers.put(channel, handler);
            }
        }
    }

    /** The calls the app has sent to Dart on this channel so far, oldest first (a copy). */
    public List<MethodCall> sentToDart(String channel) {
        synchronized (sent) {
            List<MethodCall> calls = sent.get(channel);
            return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
        }
    }

    public boolean hasHandler(String channel) {
        synchronized (handlers) {
            return handlers.containsKey(channel);
        }
    }

    /** Throws IllegalArgumentException unless the value is one StandardMessageCodec can write. */
    static void checkValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte || value instanceof Double
                || value instanceof Float || value instanceof BigInteger || value instanceof CharSequence
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof double[] || value instanceof float[]) {
            return;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                checkValue(item);
            }
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                checkValue(entry.getKey());
                checkValue(entry.getValue());
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }

    /**
     * One reply slot. The first outcome wins and a second throws IllegalStateException; any thread
     * may reply. kind is "success", "error" or "notImplemented" once done, null before.
     */
    public static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result forward;
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;

        Reply(MethodChannel.Result forward) {
            this.forward = forward;
        }

        public boolean isDone() {
            return kind != null;
        }

        @Override
        public void success(Object result) {
            checkValue(result);
            synchronized (this) {
                claim();
                value = result;
                kind = "success";
            }
            if (forward != null) {
                forward.success(result);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            checkValue(errorDetails);
            synchronized (this) {
                claim();
                code = errorCode;
                message = errorMessage;
                details = errorDetails;
                kind = "error";
            }
            if (forward != null) {
                forward.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void notImplemented() {
            synchronized (this) {
                claim();
                kind = "notImplemented";
            }
            if (forward != null) {
                forward.notImplemented();
            }
        }

        private void claim() {
            if (kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) {
                return "success(" + value + ")";
            }
            if ("error".equals(kind)) {
                return "error(" + code + ", " + message + ", " + details + ")";
            }
            return kind == null ? "pending" : kind;
        }
    }
}
