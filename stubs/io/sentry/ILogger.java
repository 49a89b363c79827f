// Stand-in for io.sentry.ILogger (K = an R8-renamed log overload); compile-only.
package io.sentry;

public interface ILogger {
    void log(SentryLevel level, String message, Throwable throwable);

    void K(SentryLevel level, String message, Throwable throwable);
}
