package app.push;

import java.io.IOException;

public final class TemporaryHttpException extends IOException {
    public final Long retryAfterSeconds;

    /**
     * retryAfterSeconds is boxed and may be null.
     */
    public TemporaryHttpException(int code, Long retryAfterSeconds) {
        super(androidx.datastore.preferences.protobuf.d_2.h(code, "temporary_http_"));
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
