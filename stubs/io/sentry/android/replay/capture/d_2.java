// Stand-in for a Sentry capture strategy (R8 name d_2); compile-only.
package io.sentry.android.replay.capture;

import io.sentry.SentryOptions;

import java.util.concurrent.ExecutorService;

public class d_2 {
    public static i8.c_2[] v = new i8.c_2[3];
    public SentryOptions a;
    public ExecutorService e;
}
