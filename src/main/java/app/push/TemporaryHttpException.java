package app.push;

import java.io.IOException;

public final class TemporaryHttpException extends IOException {
    public final Long retryAfter;

    /**
     * retryAfter is in milliseconds, boxed, and may be null.
     */
    public TemporaryHttpException(int code, Long retryAfter) {
        super(androidx.datastore.preferences.protobuf.d_2.h(code, "temporary_http_"));
        this.retryAfter = retryAfter;
    }
}
