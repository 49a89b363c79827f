// Stand-in for a Sentry profiler (R8 name l1_2); compile-only.
package io.sentry.android.core;

import java.util.concurrent.atomic.AtomicBoolean;

public class l1_2 {
    public final AtomicBoolean u = new AtomicBoolean();
}
