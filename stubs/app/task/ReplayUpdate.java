// Stand-in for a media3 session update event (R8-renamed); compile-only.
package app.task;

public class ReplayUpdate {
    public ReplayUpdate(Object value) {
    }
}
