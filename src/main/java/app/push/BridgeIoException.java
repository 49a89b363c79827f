/*
 * IOException that also keeps its message string in the public reason field.
 */
package app.push;

import java.io.IOException;

public final class BridgeIoException extends IOException {
    public final String reason;

    public BridgeIoException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
