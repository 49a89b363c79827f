// Stand-in for io.sentry.IScopes; compile-only.
package io.sentry;

public interface IScopes {
    void captureProfileChunk(ProfileChunk chunk);

    void addBreadcrumb(Breadcrumb breadcrumb, Hint hint);
}
