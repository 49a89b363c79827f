// Stand-in for androidx.core.app.FrameMetricsAggregator (no AndroidX artifact); compile-only.
package androidx.core.app;

public class FrameMetricsAggregator {
    public EncryptedPrefs a;
}
