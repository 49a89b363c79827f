// Stand-in for io.sentry.android.core.ScreenshotEventProcessor; compile-only.
package io.sentry.android.core;

import android.app.Activity;

public class ScreenshotEventProcessor {
    public Object b(Activity activity) {
        return null;
    }
}
