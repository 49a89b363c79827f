// Stand-in for a scheduled-worker wrapper (unknown origin); compile-only.
package bridge;

public class ScheduledWork {
    public Worker worker;

    public interface Worker {
        void execute();
    }
}
