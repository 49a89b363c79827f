package app.push;

import com.welriza.welriza_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.RejectedExecutionException;

/**
 * Kind 0 serves takeOrderLink. Every other kind serves the native push methods.
 */
public final class ChannelHandler implements io.flutter.plugin.common.d_2 {

    public final int kind;
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 0: takeOrderLink(call, result); break;
            default: nativePush(call, result); break;
        }
    }

    private void takeOrderLink(MethodCall call, MethodChannel.Result result) {
        var activity = this.activity;
        int defaultValue = MainActivity.defaultValue;
        c8.i_2.e("call", call);

        // Only takeOrderLink with no arguments is handled. Anything else goes to result.a().
        if (!(call.a.equals("takeOrderLink") && call.b == null)) {
            ((io.flutter.plugin.common.a_2) result).a();
        } else {
            var deepLinkHandler = activity.deepLinkHandler;
            
            String link;
            // The link is read and cleared under the lock, so it is handed out at most once.
            synchronized(deepLinkHandler) {
                link = (String) deepLinkHandler.n;
                deepLinkHandler.n = null;
            }
            ((io.flutter.plugin.common.a_2) result).c(link);
        }
    }

    private void nativePush(MethodCall call, MethodChannel.Result result) {
        var activity = this.activity;
        int defaultValue = MainActivity.defaultValue;
        c8.i_2.e("call", call);

        PushPermissionManager manager = activity.notificationHandler;
        // A missing manager or an unlisted method name goes to result.a().
        if (manager == null || !a.a_2.K(new String[]{"inspect", "status", "settings", "confirmPreferences", "requestPermission", "token", "confirm", "pause", "cancel"}).contains(call.a)) {
            ((io.flutter.plugin.common.a_2) result).a();
            return;
        }

        // The callback is registered first, so every branch below answers through it. A closed
        // delivery becomes the notification_unavailable error.
        var callback = manager.callbacks.register(new FirebaseIntentTask((io.flutter.plugin.common.a_2) result, 3));
        if (manager.closed) {
            callback.deliver(null, true);
        } else if (!call.a.equals("requestPermission")) {
            try {
                // All methods other than requestPermission run on the IO executor. If the executor
                // rejects the task, it is reported as closed.
                IoExecutors.executor.execute(new d1.x0_2(manager, callback, call, 5));
            } catch (RejectedExecutionException exception) {
                callback.deliver(null, true);
            }
        } else if (call.b == null && manager.pendingPermission == null) {
            try {
                if (manager.getPermissionStatus().equals("unrequested")) {
                    manager.pendingPermission = callback;
                    manager.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7286);
                } else {
                    callback.deliver(manager.getPermissionStatus(), false);
                }
            } catch (Exception exception) {
                // The pending slot is cleared so a later request can still go ahead.
                manager.pendingPermission = null;
                callback.deliver(null, true);
            }
        } else {
            callback.deliver(null, true);
        }
    }
}
