// Stand-in for io.sentry.Breadcrumb; compile-only.
package io.sentry;

/**
 * The constructor and every setter drop their arguments, whereas Sentry's Breadcrumb keeps them.
 */
public class Breadcrumb {
    public Breadcrumb(long timestamp) {
    }

    public void setType(String type) {
    }

    public void setCategory(String category) {
    }

    public void setData(String key, Object value) {
    }

    public void setLevel(SentryLevel level) {
    }
}
