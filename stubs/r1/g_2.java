// Stand-in for media3's DefaultAnalyticsCollector (R8 name r1.g_2); it only keeps its listeners.
package r1;

public final class g_2 implements d_2 {
    public final z0.ListenerSet<Object> c = new z0.ListenerSet<>();
}
