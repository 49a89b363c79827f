// Stand-in for a media3 session snapshot action (R8-renamed); compile-only.
package events;

public class SnapshotAction {
    public SnapshotAction(SessionSnapshot snapshot, Object capture, long token) {
    }
}
