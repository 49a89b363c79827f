// Stand-in for a datatransport scheduling runnable (R8-renamed); compile-only.
package app.binding;

public class ScheduleJob implements Runnable {
    public ScheduleJob(Object scheduler, Object request, Object event, int kind) {
    }

    @Override
    public void run() {
    }
}
