// Stand-in for io.sentry.SentryOptions; compile-only.
package io.sentry;

/**
 * Null here, whereas Sentry gives these three non-null defaults.
 */
public class SentryOptions {
    public ILogger getLogger() {
        return null;
    }

    public SessionReplay getSessionReplay() {
        return null;
    }

    public ThreadChecker getThreadChecker() {
        return null;
    }

    public static class SessionReplay {
        public long getErrorReplayDuration() {
            return 0L;
        }
    }

    public static class ThreadChecker {
        public boolean c() {
            return false;
        }
    }
}
