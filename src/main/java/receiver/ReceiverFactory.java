package receiver;

import android.os.Handler;
import android.os.Looper;

import app.push.NativeDownloadBridge;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Posts a Function0 to the main thread: kind 4 through the download bridge's activity
 * (runOnUiThread, inline when already there), kind 5 onto the main looper.
 */
public final class ReceiverFactory implements Function1 {
    public final int kind;
    public final Object owner;

    public ReceiverFactory(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        final Function0 function0 = (Function0) obj;
        switch (kind) {
            case 4:
                ((NativeDownloadBridge) owner).activity.runOnUiThread(() -> function0.invoke());
                break;
            default:
                new Handler(Looper.getMainLooper()).post(() -> function0.invoke());
                break;
        }
        return Unit.INSTANCE;
    }
}
