/*
 * Finishes a bridge operation for one byte range, with the mode choosing between a result callback
 * and a file-descriptor callback. Both paths first require that the bridge is not released and
 * that its leases still match the start and end captured at construction. When that check fails,
 * mode 0 delivers an ErrorInfo with code "download_closed" instead of the value. Any other mode
 * closes the descriptor and passes null, rather than handing an open descriptor to the caller.
 */
package app.push;

import android.os.ParcelFileDescriptor;
import kotlin.ResultKt;

// Mode 0 delivers a result, any other mode hands over a file descriptor;
// both only while the bridge is open and still holds the range.
public final class BridgeCompletionTask implements Runnable {
    public final int mode;
    public final NativeDownloadBridge bridge;
    public final long start;
    public final long end;
    public final Object callback;
    public final Object value;

    public BridgeCompletionTask(NativeDownloadBridge nativeDownloadBridge, long start, long end, Object callback, Object value, int mode) {
        this.mode = mode;
        this.bridge = nativeDownloadBridge;
        this.start = start;
        this.end = end;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        // callback and value are stored as Object, so the mode decides which casts are valid; a
        // mode that does not match the stored objects fails with ClassCastException.
        switch (mode) {
        case 0:
            NativeDownloadBridge nativeDownloadBridge = this.bridge;
            long rangeStart = this.start;
            long rangeEnd = this.end;
            ResultCallback resultCallback = (ResultCallback) this.callback;
            Object obj = this.value;
            if (!nativeDownloadBridge.released && nativeDownloadBridge.leases.matches(rangeStart, rangeEnd)) {
                // Passing false to deliver means RemoveAndNotifyTask hands this value to the
                // callback, unless the retry handler is already closed.
                resultCallback.deliver(obj, false);
                return;
            }
            resultCallback.deliver(new ErrorInfo("download_closed", "Download bridge closed"), false);
            return;
        default:
            NativeDownloadBridge nativeDownloadBridge2 = this.bridge;
            long fdStart = this.start;
            long fdEnd = this.end;
            DownloadCallback downloadCallback = (DownloadCallback) this.callback;
            ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) this.value;
            if (!nativeDownloadBridge2.released && nativeDownloadBridge2.leases.matches(fdStart, fdEnd)) {
                // The descriptor is wrapped together with a ConditionTask in mode 1, built from
                // the same bridge and range.
                downloadCallback.invoke(new OwnedFileDescriptor(parcelFileDescriptor, new ConditionTask(nativeDownloadBridge2, fdStart, fdEnd, 1)));
                return;
            }
            try {
                // A failure while closing is wrapped by ResultKt.createFailure and discarded, so
                // the callback still receives null.
                parcelFileDescriptor.close();
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            downloadCallback.invoke(null);
            return;
        }
    }
}
