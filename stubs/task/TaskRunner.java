// Stand-in for a media3 session runner (R8-renamed); compile-only.
package task;

import events.SessionSnapshot;
import events.SnapshotAction;

public class TaskRunner {
    public Session session;
    public Object current;
    public Queue queue;

    public static class Session {
        public SessionSnapshot snapshot() {
            return null;
        }

        public void dispatch(SessionSnapshot snapshot, int code, SnapshotAction action) {
        }
    }

    public static class Queue {
        public void post(int what, Object value) {
        }
    }
}
