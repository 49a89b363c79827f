// Stand-in for a routed payload (unknown origin; not app.push.PushPayload); compile-only.
package app.push.tasks;

public class PushPayload {
    public Object route;
}
