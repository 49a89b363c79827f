// Stand-in for io.sentry.android.core.EnvelopeFileObserverIntegration; compile-only.
package io.sentry.android.core;

import io.sentry.IScopes;
import io.sentry.SentryOptions;

import java.io.Closeable;

/**
 * Here a() watches nothing; the lock never blocks.
 */
public class EnvelopeFileObserverIntegration {
    public final Lock m = new Lock();
    public boolean l;

    public void a(IScopes scopes, SentryOptions options, String path) {
    }

    public static class Lock implements Closeable {
        public Lock acquire() {
            return this;
        }

        @Override
        public void close() {
        }
    }
}
