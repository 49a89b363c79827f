package app.engine;

/** Token hashing for the push renewal store; the one SHA-256 body is x0.d_2.R. */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static String hash(String text) {
        return x0.d_2.R(text);
    }
}
