// Stand-in for io.sentry.SentryLevel; compile-only.
package io.sentry;

public enum SentryLevel {
    INFO,
    ERROR
}
