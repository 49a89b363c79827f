// Stand-in for a Sentry capture property holder (R8 name b_2); compile-only.
package io.sentry.android.replay.capture;

import java.util.concurrent.atomic.AtomicReference;

public class b_2 {
    public final AtomicReference<Object> b = new AtomicReference<>();
    public d_2 c;
    public Object d;
}
