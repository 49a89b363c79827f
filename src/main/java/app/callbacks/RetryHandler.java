package app.callbacks;

import app.push.ResultCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Keeps the callbacks still waiting for a reply. poster runs each delivery (a Function0) on the
 * owner's thread; pending and closed are guarded by this handler's lock.
 */
public final class RetryHandler {
    public final Function1 poster;
    public final LinkedHashSet pending = new LinkedHashSet();
    public boolean closed;

    public RetryHandler(Function1 poster) {
        this.poster = poster;
    }

    /** The callback is added even when the handler is closed; its delivery then gives null. */
    public final synchronized ResultCallback register(Function2 function2) {
        ResultCallback resultCallback = new ResultCallback(this, function2);
        pending.add(resultCallback);
        return resultCallback;
    }

    /** Closes the handler, then delivers (null, true) to every callback still pending. */
    public final void cancel() {
        ArrayList waiting;
        synchronized (this) {
            closed = true;
            waiting = new ArrayList(pending);
        }
        for (Object resultCallback : waiting) {
            ((ResultCallback) resultCallback).deliver(null, true);
        }
    }
}
