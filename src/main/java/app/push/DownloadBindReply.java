package app.push;

import kotlin.jvm.internal.Ref;

/**
 * Answers a bind request on the UI thread: an error if the lookup failed, the owner while the
 * bridge is open, the request is current and the lease still matches, otherwise null.
 */
public final class DownloadBindReply implements Runnable {
    public final Ref.BooleanRef failed;
    public final ResultCallback callback;
    public final NativeDownloadBridge bridge;
    public final long taskId;
    public final Long owner;
    public final Long lease;

    public DownloadBindReply(Ref.BooleanRef holder, ResultCallback resultCallback, NativeDownloadBridge nativeDownloadBridge, long taskId, Long owner, Long lease) {
        this.failed = holder;
        this.callback = resultCallback;
        this.bridge = nativeDownloadBridge;
        this.taskId = taskId;
        this.owner = owner;
        this.lease = lease;
    }

    @Override
    public final void run() {
        if (this.failed.element) {
            this.callback.deliver(new ErrorInfo("download_unavailable", "Download owner unavailable"), false);
            return;
        }
        NativeDownloadBridge nativeDownloadBridge = this.bridge;
        if (!nativeDownloadBridge.released && this.taskId == nativeDownloadBridge.callCounter.get() && this.owner != null && this.lease != null && nativeDownloadBridge.leases.matches(this.owner, this.lease)) {
            this.callback.deliver(this.owner, false);
            return;
        }
        this.callback.deliver(null, false);
    }
}
