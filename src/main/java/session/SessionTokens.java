package session;

/** The download session value stored for a nonce; the same SHA-256 hex body as x0.d_2.R. */
public final class SessionTokens {
    private SessionTokens() {
    }

    public static String fromNonce(String nonce) {
        return x0.d_2.R(nonce);
    }
}
