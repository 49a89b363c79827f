// Stand-in for io.sentry.android.core.AppComponentsBreadcrumbsIntegration; compile-only.
package io.sentry.android.core;

import android.content.Context;

import io.sentry.IScopes;

public class AppComponentsBreadcrumbsIntegration {
    public IScopes k;
    public Context j;
}
