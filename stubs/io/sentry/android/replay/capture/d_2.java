// Stand-in for a Sentry capture strategy (R8 name d_2); compile-only.
package io.sentry.android.replay.capture;

import io.sentry.SentryOptions;

import java.util.concurrent.ExecutorService;
import kotlin.reflect.KProperty;

public class d_2 {
    public static KProperty[] v = new KProperty[3];
    public SentryOptions a;
    public ExecutorService e;
}
