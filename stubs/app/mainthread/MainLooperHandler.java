// Stand-in for kotlinx.coroutines.android.HandlerContext (R8-renamed): a dispatcher over a main-looper Handler.
package app.mainthread;

import android.os.Handler;

public final class MainLooperHandler {
    public final Handler handler;
    public final boolean invokeImmediately;

    public MainLooperHandler(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }
}
