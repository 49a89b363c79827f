package app.push;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

import io.sentry.flutter.FlutterAction;

import kotlin.jvm.internal.Ref;

/**
 * Runs one range transfer for the state under key, then drops its run flag and reports idle.
 */
public final class DownloadTask implements Runnable {
    public final NativeDownloadManager manager;
    public final IdleCallback idle;
    public final long owner;
    public final long id;
    public final AtomicBoolean running;
    public final JSONObject state;
    public final String key;

    public DownloadTask(NativeDownloadManager nativeDownloadManager, IdleCallback idleCallback, long owner, long id, AtomicBoolean atomicBoolean, JSONObject jSONObject, String key) {
        this.manager = nativeDownloadManager;
        this.idle = idleCallback;
        this.owner = owner;
        this.id = id;
        this.running = atomicBoolean;
        this.state = jSONObject;
        this.key = key;
    }

    /**
     * A missing or changed record fails as "missing". Unless the transfer completed, a still-running
     * state is saved as paused with the failure code; the flag is then dropped and idle runs.
     */
    @Override
    public final void run() {
        NativeDownloadManager nativeDownloadManager = this.manager;
        Ref.ObjectRef<String> status = new Ref.ObjectRef<>();
        status.element = "downloading";
        Ref.LongRef lastCheck = new Ref.LongRef();
        Ref.BooleanRef ok = new Ref.BooleanRef();
        Ref.LongRef timer = new Ref.LongRef();
        String code = null;
        try {
            NativeDownloadRecord record = AppUtils.findRecord(this.owner, this.id, new DownloadStore(nativeDownloadManager.appContext).readRecords());
            if (record == null || !"range-v1".equals(record.transport) || !record.relativeName.equals(this.state.getString("file"))) {
                throw new BridgeIoException("missing");
            }
            File file = nativeDownloadManager.fileFor(record);
            // The owner goes in DownloadJob's startTime slot.
            RetryPolicy.retryWhile(new TransferRunnable(this.running, lastCheck, ok, nativeDownloadManager, this.state), new FlutterAction(3, file), new DownloadJob(file, this.state, this.owner, record, nativeDownloadManager, status, this.running, lastCheck, ok, this.key, timer));
        } catch (BridgeIoException e) {
            code = e.reason;
        } catch (Throwable th) {
            code = "network";
        }
        if (code == null) {
            code = "network";
        }
        // A pause while the flag is still set came from a nonce that no longer matches.
        if (code.equals("paused") && this.running.get() && !ok.element) {
            code = "lease_expired";
        }
        try {
            synchronized (nativeDownloadManager) {
                if (!"completed".equals(status.element) && this.running.get() && nativeDownloadManager.records.containsKey(this.key)) {
                    nativeDownloadManager.records.get(this.key).put("status", "paused").put("error", code.length() > 80 ? code.substring(0, 80) : code);
                    nativeDownloadManager.persistState();
                }
                if (nativeDownloadManager.activeFlags.get(this.key) == this.running) {
                    nativeDownloadManager.activeFlags.remove(this.key);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            this.idle.invoke();
        }
    }
}
