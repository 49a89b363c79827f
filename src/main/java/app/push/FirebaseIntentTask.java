/*
 * Adapts a Flutter MethodChannel.Result to a callback taking a value and a closed flag; kind
 * chooses the error code and whether ErrorInfo values become errors. Each invocation answers the
 * result exactly once and returns Unit.
 */
package app.push;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;

import kotlin.jvm.functions.Function2;

public final class FirebaseIntentTask implements Function2 {

    public final int kind;
    public final MethodChannel.Result result;

    public FirebaseIntentTask(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke(Object value, Object closed) {
        switch (kind) {
            case 0: return sessionStorage(value, closed);
            case 1: return downloadStart(value, closed);
            case 2: return downloadOperation(value, closed);
            default: return notificationOperation(value, closed);
        }
    }

    private Object sessionStorage(Object value, Object closed) {
        if ((Boolean) closed) result.error("session_storage", "Secure session storage unavailable", null); else result.success(value);
        return Unit.INSTANCE;
    }

    private Object downloadStart(Object value, Object closed) {
        // A closed bridge wins over the value; otherwise an ErrorInfo is forwarded with its own
        // code and message, and anything else, null included, is a success.
        if ((Boolean) closed) result.error("download_closed", "Download bridge closed", null); else if (value instanceof ErrorInfo) result.error(((ErrorInfo) value).code, ((ErrorInfo) value).message, null); else result.success(value);
        return Unit.INSTANCE;
    }

    private Object downloadOperation(Object value, Object closed) {
        if ((Boolean) closed) result.error("download_closed", "Download bridge closed", null); else if (value instanceof ErrorInfo) result.error(((ErrorInfo) value).code, ((ErrorInfo) value).message, null); else result.success(value);
        return Unit.INSTANCE;
    }

    private Object notificationOperation(Object value, Object closed) {
        // Unlike kinds 1 and 2, an ErrorInfo value here is passed to success as it is.
        if ((Boolean) closed) result.error("notification_unavailable", "Notification operation did not complete", null); else result.success(value);
        return Unit.INSTANCE;
    }
}
