// Stand-in for Guava AbstractFuture internals (R8-renamed); compile-only.
package futures;

import threads.FutureState;

public final class FutureStates {
    public static final Object NULL = new Object();
    public static final AtomicHelper atomicHelper = new AtomicHelper();

    private FutureStates() {
    }

    public static void complete(FutureState state) {
    }

    public static class AtomicHelper {
        public boolean compareAndSetValue(FutureState state, Object expected, Object value) {
            // Always fails here; Guava's performs a real compare-and-set.
            return false;
        }
    }
}
