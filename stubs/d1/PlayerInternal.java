// Stand-in for media3's ExoPlayerImplInternal (package d1; never spelled by the app): its playback thread and messages.
package d1;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class PlayerInternal {
    /** Released. */
    public boolean Q;
    /** The playback looper (its own thread). */
    public final Looper s;
    /** Clock. */
    public final Object y = new Object();
    /** Release timeout (ms). */
    public long D = 500;
    /** The playback thread's handler. */
    public final z0.u_2 q;

    public PlayerInternal() {
        HandlerThread thread = new HandlerThread("ExoPlayer:Playback", android.os.Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        this.s = thread.getLooper();
        this.q = new z0.u_2(new Handler(s, message -> {
            // 7 = release: open the caller's condition and stop the thread. Other messages are ignored.
            if (message.what == 7) {
                ((z0.e_2) message.obj).open();
                s.quit();
            }
            return true;
        }));
    }
}
