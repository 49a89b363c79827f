/*
 * Progress callback for a native download that takes (progress, total, tag) and copies tag and
 * total into a JSON object. At throttled moments it also writes them into the matching record of
 * the download manager and persists the manager's state.
 */
package app.push;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.Unit;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class DownloadProgressListener implements Function3 {
    public final JSONObject json;
    /**
     * Milliseconds of the last persist, shared through a Ref so the throttle spans calls.
     */
    public final Ref.LongRef progressTimer;
    public final NativeDownloadManager store;
    public final AtomicBoolean cancelled;
    public final String fileKey;

    public DownloadProgressListener(JSONObject jSONObject, Ref.LongRef ref, NativeDownloadManager nativeDownloadManager, AtomicBoolean atomicBoolean, String str) {
        this.json = jSONObject;
        this.progressTimer = ref;
        this.store = nativeDownloadManager;
        this.cancelled = atomicBoolean;
        this.fileKey = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        try {
            long progress = (Long) obj;
            long total = (Long) obj2;
            String str = (String) obj3;
            Intrinsics.checkNotNullParameter(str, "tag");
            // This object is updated on every call, even when nothing is persisted.
            this.json.put("tag", str).put("total", total);
            long nowMs = System.nanoTime() / 1000000;
            // Records are persisted at the start, at the end, and at most every two seconds in between.
            if (progress == 0 || progress == total || nowMs - this.progressTimer.element >= 2000) {
                // Locking the manager serializes this record change and persist with other code
                // that locks the same object.
                synchronized (this.store) {
                    // A write happens only while the flag is set and the record still exists;
                    // otherwise the timer is left as it is, so the next call tries again.
                    if (this.cancelled.get() && this.store.records.containsKey(this.fileKey)) {
                        Object record = this.store.records.get(this.fileKey);
                        Intrinsics.checkNotNull(record);
                        ((JSONObject) record)
                                .put("tag", str)
                                .put("total", total)
                                .put("status", "downloading")
                                .put("error", "");
                        this.store.persistState();
                        // Example: with the timer at 10000, a mid-download call at 11500 skips the
                        // write, and one at 12000 writes and moves the timer to 12000.
                        this.progressTimer.element = nowMs;
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
