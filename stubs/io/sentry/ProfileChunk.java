// Stand-in for io.sentry.ProfileChunk; compile-only.
package io.sentry;

public class ProfileChunk {
    public Object t;

    /**
     * Discards every argument, whereas Sentry's ProfileChunk keeps them.
     */
    public ProfileChunk(Object profilerId, Object chunkId, Object file, Object measurements, Object platform, Object timestamp, SentryOptions options) {
    }
}
