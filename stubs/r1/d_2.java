// Stand-in for media3's AnalyticsCollector (R8 name r1.d_2).
package r1;

public interface d_2 {
}
