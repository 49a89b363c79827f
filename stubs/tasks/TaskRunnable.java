// Stand-in for an AndroidX ActivityRecreator runnable (R8-renamed); compile-only.
package tasks;

public class TaskRunnable implements Runnable {
    public TaskRunnable(Object target, int kind, Object argument) {
    }

    @Override
    public void run() {
    }
}
