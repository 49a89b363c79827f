// Stand-in for media3 UnrecognizedInputFormatException (R8-renamed); compile-only.
package app.engine;

import java.io.IOException;

public class ExtractionException extends IOException {
    /**
     * Keeps only message and cause.
     */
    public ExtractionException(String message, Throwable cause, boolean contentIsMalformed, int dataType) {
        super(message, cause);
    }
}
