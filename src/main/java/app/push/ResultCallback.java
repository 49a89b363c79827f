package app.push;

import app.callbacks.RetryHandler;

import kotlin.jvm.functions.Function2;

// Delivers at most once: only the call that removes this callback from the pending set invokes it.
public final class ResultCallback {
    public final RetryHandler state;
    public final Function2 callback;

    public ResultCallback(RetryHandler retryHandler, Function2 function2) {
        this.state = retryHandler;
        this.callback = function2;
    }

    public final void deliver(final Object value, final boolean success) {
        final RetryHandler retryHandler = this.state;
        final ResultCallback resultCallback = this;
        retryHandler.poster.invoke(new RemoveAndNotifyTask(retryHandler, resultCallback, value, success));
    }
}
