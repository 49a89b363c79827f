package session;

import app.util.Checksums;

/** The download session value stored for a nonce; the same SHA-256 hex body as Checksums.sha256Hex. */
public final class SessionTokens {
    private SessionTokens() {
    }

    public static String fromNonce(String nonce) {
        return Checksums.sha256Hex(nonce);
    }
}
