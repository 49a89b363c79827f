package app.push;

import java.io.IOException;

public final class TemporaryHttpException extends IOException {
    public final Long retryAfter;

    /**
     * retryAfter is in milliseconds, boxed, and may be null.
     */
    public TemporaryHttpException(int code, Long retryAfter) {
        super("temporary_http_" + code);
        this.retryAfter = retryAfter;
    }
}
