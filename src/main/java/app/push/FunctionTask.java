/*
 * Runnable adapter around a Kotlin Function0. Both branches call the function the same way and
 * ignore its return value, so the mode does not change what happens.
 */
package app.push;

import kotlin.jvm.functions.Function0;

public final class FunctionTask implements Runnable {
    public final int mode;
    public final Function0 callback;

    public FunctionTask(Function0 function0, int mode) {
        this.mode = mode;
        this.callback = function0;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            this.callback.invoke();
            return;
        default:
            this.callback.invoke();
            return;
        }
    }
}
