package app.errors;

/** Swallows close failures (a runCatching leftover) and hashes the push identity proof via x0.d_2.R. */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static void log(Throwable error) {
        x0.d_2.n(error);
    }

    public static String digest(String text) {
        return x0.d_2.R(text);
    }
}
