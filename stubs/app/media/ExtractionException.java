// Stand-in for media3 ParserException (R8-renamed); compile-only.
package app.media;

/**
 * Unchecked here, unlike media3's ParserException, which extends IOException.
 */
public class ExtractionException extends RuntimeException {
    public ExtractionException(String message) {
        super(message);
    }

    public static ExtractionException malformed(String message, String detail) {
        return new ExtractionException(detail);
    }
}
