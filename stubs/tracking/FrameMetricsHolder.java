// Stand-in for a Sentry frame-metrics collector holder (R8-renamed); compile-only.
package tracking;

public class FrameMetricsHolder {
    public Object aggregatorLazy;
}
