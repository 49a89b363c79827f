// Stand-in for a Sentry thread factory (R8 name c0_2); compile-only.
package io.sentry;

import java.util.concurrent.ThreadFactory;

public class c0_2 implements ThreadFactory {
    public int b;

    public c0_2(int kind) {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
