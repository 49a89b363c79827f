// Stand-in for media3's AnalyticsListener.EventTime (R8 name e1.a_2); compile-only.
package e1;

public final class a_2 {
}
