// Stand-in for media3 HandlerWrapper (R8-renamed); compile-only.
package media;

import android.os.Handler;

public class LooperHandler {
    public Handler handler;

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
