/*
 * Immutable code and message pair, delivered through a ResultCallback in place of a value, for
 * example "download_closed" when the bridge has been released.
 */
package app.push;

public final class ErrorInfo {
    public final String code;
    public final String message;

    public ErrorInfo(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
