package app.errors;

import app.util.Checksums;
import kotlin.ResultKt;

/** Swallows close failures (a runCatching leftover) and hashes the push identity proof via Checksums. */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static void log(Throwable error) {
        ResultKt.createFailure(error);
    }

    public static String digest(String text) {
        return Checksums.sha256Hex(text);
    }
}
