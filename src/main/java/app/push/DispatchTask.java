/*
 * Runnable bound to a NativeDownloadBridge whose behaviour is picked by the mode passed at
 * construction. The sink check reads the bridge's released flag at run time, not when the task was
 * created.
 */
package app.push;

import kotlin.ResultKt;

// Mode 0 notifies the event sink unless the bridge is released; any other
// mode clears the stored offline owner.
public final class DispatchTask implements Runnable {
    public final int mode;
    public final NativeDownloadBridge bridge;

    public DispatchTask(NativeDownloadBridge nativeDownloadBridge, int mode) {
        this.mode = mode;
        this.bridge = nativeDownloadBridge;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            NativeDownloadBridge nativeDownloadBridge = this.bridge;
            if (!nativeDownloadBridge.released) {
                nativeDownloadBridge.eventSink.invoke();
                return;
            }
            return;
        default:
            NativeDownloadBridge nativeDownloadBridge2 = this.bridge;
            try {
                // Writing an empty string is how the stored owner is cleared.
                nativeDownloadBridge2.downloadStore.prefs.write("offlineOwner", "");
                return;
            } catch (Throwable th) {
                // Any failure from the preference write is wrapped and dropped, so run never
                // throws from this branch.
                ResultKt.createFailure(th);
                return;
            }
        }
    }
}
