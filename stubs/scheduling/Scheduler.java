// Stand-in for a media3 session scheduler (R8-renamed); compile-only.
package scheduling;

public class Scheduler {
    public Queue queue;

    public static class Queue {
        public void post(Object value) {
        }
    }
}
