// Stand-in for a Flutter embedding counter (R8-renamed) decremented by DispatchRunnable kind 14; compile-only.
package engine;

public class PendingCounter {
    public int pending;
}
