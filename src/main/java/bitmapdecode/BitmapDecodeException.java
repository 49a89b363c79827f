/*
 * Exception type for image decode failures, passing a message, a cause or both to the
 * DecoderException base class.
 */
package bitmapdecode;

import decoder.DecoderException;

public final class BitmapDecodeException extends DecoderException {
    public BitmapDecodeException(String message) {
        super(message);
    }

    public BitmapDecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public BitmapDecodeException(Throwable cause) {
        super(cause);
    }
}
