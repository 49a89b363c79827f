// Stand-in for a media3 release-notify runnable (R8-renamed); compile-only.
package app.common;

public class ReleaseRunnable implements Runnable {
    public ReleaseRunnable(Object callback, int kind, Object holder) {
    }

    @Override
    public void run() {
    }
}
