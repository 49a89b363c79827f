// Stand-in for a GMS Tasks countdown (whenAll) gate (R8-renamed); compile-only.
package app.push.work;

public class CountdownGate {
    public final Object lock = new Object();
    public boolean done;
    public long remaining;
    public Object failure;

    public void finish() {
    }
}
