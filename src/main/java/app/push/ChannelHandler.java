/*
 * Answers Flutter method-channel calls in one of two roles, picked by kind at construction: kind 0
 * hands out and clears the activity's stored order link, and any other kind sends a fixed set of
 * notification methods to the activity's PushPermissionManager. Each notification call registers a
 * callback that wraps the result in FirebaseIntentTask kind 3. The call then either runs on
 * IoExecutors.executor through a DispatchTask or, for requestPermission, opens the system
 * permission prompt. The manager's cancelled flag and its pendingRequest field are state shared
 * with that manager.
 */
package app.push;

import com.welriza.welriza_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.RejectedExecutionException;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelHandler implements MethodChannel.MethodCallHandler {

    /**
     * Set once; 0 selects takeOrderLink and every other value selects nativePush.
     */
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
        Intrinsics.checkNotNullParameter(call, "call");

        // Only takeOrderLink with no arguments is handled. Anything else goes to result.notImplemented().
        if (!(call.method.equals("takeOrderLink") && call.arguments == null)) {
            result.notImplemented();
        } else {
            var deepLinkHandler = activity.deepLinkHandler;
            
            String link;
            synchronized(deepLinkHandler) {
                // Reading and clearing under the same lock means a stored link is answered once; a
                // second call gets null until the field is set again.
                link = (String) deepLinkHandler.n;
                deepLinkHandler.n = null;
            }
            result.success(link);
        }
    }

    private void nativePush(MethodCall call, MethodChannel.Result result) {
        var activity = this.activity;
        Intrinsics.checkNotNullParameter(call, "call");

        PushPermissionManager manager = activity.notificationHandler;
        // A missing manager or an unlisted method name goes to result.notImplemented().
        if (manager == null || !SetsKt.setOf(new String[]{"inspect", "status", "settings", "confirmPreferences", "requestPermission", "token", "confirm", "pause", "cancel"}).contains(call.method)) {
            result.notImplemented();
            return;
        }

        // From here on every branch answers through callback rather than result, with
        // deliver(value, false) for a value and deliver(null, true) for failure.
        var callback = manager.retryPolicy.register(new FirebaseIntentTask(result, 3));
        if (manager.cancelled) {
            callback.deliver(null, true);
        } else if (!call.method.equals("requestPermission")) {
            try {
                IoExecutors.executor.execute(new app.task.DispatchTask(manager, callback, call, 5));
            } catch (RejectedExecutionException exception) {
                callback.deliver(null, true);
            }
        } else if (call.arguments == null && manager.pendingRequest == null) {
            try {
                if (manager.getPermissionStatus().equals("unrequested")) {
                    // Stored before the prompt so that a second requestPermission fails in the
                    // meantime; the exception path clears it again so a later call can retry.
                    manager.pendingRequest = callback;
                    manager.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7286);
                } else {
                    callback.deliver(manager.getPermissionStatus(), false);
                }
            } catch (Exception exception) {
                manager.pendingRequest = null;
                callback.deliver(null, true);
            }
        } else {
            callback.deliver(null, true);
        }
    }
}
