/*
 * Checked exception with the fixed message "notification_connection_unavailable". retryable is
 * true for timeouts, cancellation and I/O failures, and false for rejected input, as
 * CancellableRequest and TimedSubmitCall raise it.
 */
package app.push;

public final class ConnectionUnavailableException extends Exception {
    public final boolean retryable;

    public ConnectionUnavailableException(boolean retryable) {
        super("notification_connection_unavailable");
        this.retryable = retryable;
    }
}
