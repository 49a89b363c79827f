package app.engine;

import app.util.Checksums;

/** Token hashing for the push renewal store; the one SHA-256 body is Checksums.sha256Hex. */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static String hash(String text) {
        return Checksums.sha256Hex(text);
    }
}
