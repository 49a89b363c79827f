/*
 * Task that ResultCallback.deliver hands to the retry handler's poster. Under the handler's lock
 * it removes the callback from the pending set. A later task for the same callback finds it
 * already removed, gets a null flag and invokes nothing.
 */
package app.push;

import app.callbacks.RetryHandler;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class RemoveAndNotifyTask implements Function0 {
    public final RetryHandler lock;
    public final ResultCallback callback;
    public final Object value;
    public final boolean success;

    public RemoveAndNotifyTask(RetryHandler retryHandler, ResultCallback resultCallback, Object value, boolean success) {
        this.lock = retryHandler;
        this.callback = resultCallback;
        this.value = value;
        this.success = success;
    }

    @Override
    public final Object invoke() {
        Boolean flag;
        RetryHandler retryHandler = this.lock;
        ResultCallback resultCallback = this.callback;
        Object obj = this.value;
        boolean success = this.success;
        synchronized (retryHandler) {
            // The flag is true when the handler is already closed or the caller reported success,
            // and false otherwise.
            flag = !retryHandler.pending.remove(resultCallback) ? null : Boolean.valueOf(retryHandler.closed || success);
        }
        if (flag != null) {
            // A true flag sends null with true, and false sends the stored value with false. The
            // call happens outside the synchronized block, so the callback runs without holding
            // the handler's monitor.
            resultCallback.callback.invoke(flag.booleanValue() ? null : obj, flag);
        }
        return Unit.INSTANCE;
    }
}
