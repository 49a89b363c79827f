// Stand-in for io.sentry.util.LazyEvaluator (a() = getValue); compile-only.
package io.sentry.util;

public class LazyEvaluator {
    public Object a() {
        return null;
    }
}
