// Stand-in for media3's ConditionVariable (R8 name z0.e_2).
package z0;

import android.os.SystemClock;

public final class e_2 {
    public final Object clock;
    private boolean isOpen;

    public e_2(Object clock) {
        this.clock = clock;
    }

    public synchronized void open() {
        isOpen = true;
        notifyAll();
    }

    /** Waits, uninterruptibly, until open or for at most timeoutMs; returns whether it is open. */
    public synchronized boolean b(long timeoutMs) {
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        long remaining = timeoutMs;
        boolean interrupted = false;
        while (!isOpen && remaining > 0) {
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            remaining = end - SystemClock.elapsedRealtime();
        }
        if (interrupted) Thread.currentThread().interrupt();
        return isOpen;
    }
}
