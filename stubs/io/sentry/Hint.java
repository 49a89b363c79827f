// Stand-in for io.sentry.Hint; compile-only.
package io.sentry;

public class Hint {
    public void set(String name, Object value) {
    }
}
