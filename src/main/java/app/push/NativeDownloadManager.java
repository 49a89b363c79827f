/*
 * Keeps a persisted table of at most 64 download records keyed by owner and id, and runs downloads
 * for them. restoreState loads records lazily from an encrypted store and validates them strictly;
 * persistState writes the whole table back. startDownload reserves a key in activeFlags under the
 * object's lock, then hands a copy of the record to a DownloadTask on a two-thread pool. cancelAll
 * clears those flags and passes open connections to a separate single thread. completedFile and
 * startDownload call restoreState before they read records.
 */
package app.push;

import android.content.Context;
import android.os.Environment;

import app.manager.ManagerProvider;
import app.prefs.EncryptedPrefs;
import app.util.AppUtils;
import app.util.Checksums;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeDownloadManager {

    public final static ManagerProvider Companion = new ManagerProvider();
    /**
     * volatile, so a write to this slot on one thread is visible to the others.
     */
    public static volatile NativeDownloadManager instance;
    public final EncryptedPrefs nonceStore;
    public final Context appContext;
    public final EncryptedPrefs stateStore;
    public final ExecutorService downloadExecutor;
    public final ExecutorService cancelExecutor;
    /**
     * Run flag of each started download, by key. A key's presence blocks a second start for that
     * key.
     */
    public final LinkedHashMap<String, AtomicBoolean> activeFlags;
    /**
     * Open connections that cancelAll hands off for closing.
     */
    public final LinkedHashMap<String, HttpURLConnection> connections;
    /**
     * Decoded records keyed by key(owner, id). restoreState fills this map and persistState
     * serializes it.
     */
    public final LinkedHashMap<String, JSONObject> records;
    /**
     * Set only after a full, successful restore, so a failed restore is tried again on the next
     * call.
     */
    public boolean restored;

    public NativeDownloadManager(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        Intrinsics.checkNotNullExpressionValue(applicationContext, "app");
        this.stateStore = new EncryptedPrefs(applicationContext, "encrypted_transfer_state", "welriza.transfer-state.v1", SetsKt.setOf("state"), 262144);
        this.nonceStore = new EncryptedPrefs(applicationContext);
        this.downloadExecutor = Executors.newFixedThreadPool(2);
        this.cancelExecutor = Executors.newSingleThreadExecutor();
        this.activeFlags = new LinkedHashMap<>();
        this.connections = new LinkedHashMap<>();
        this.records = new LinkedHashMap<>();
    }

    /**
     * Map key for a record; for example, owner 5 and id 12 give "5:12".
     */
    public static String key(long owner, long id) {
        return owner + ":" + id;
    }

    /**
     * Called repeatedly during a transfer. Returns false as soon as the flag is cleared; otherwise
     * reports whether the SHA-256 hex of the stored nonce still equals the record's session. The
     * caller owns token (time of the last check) and holder (the cached answer) across calls.
     */
    public static final boolean canContinue(AtomicBoolean atomicBoolean, Ref.LongRef token, Ref.BooleanRef holder, NativeDownloadManager nativeDownloadManager, JSONObject jSONObject) {
        try {
            if (!atomicBoolean.get()) {
                return false;
            }
            // Uses milliseconds from the monotonic clock, so wall-clock changes neither skip nor
            // force a check. A lastCheck of 0 means never checked. Example: last check at 4500 and
            // now 5200 gives 700, under 1000, so the cached answer is returned without reading the
            // store.
            long nowMillis = System.nanoTime() / 1000000;
            long lastCheck = token.element;
            // the stored nonce is re-checked at most once per second
            if (nowMillis - lastCheck >= 1000L || lastCheck == 0) {
                token.element = nowMillis;
                String nonce = nativeDownloadManager.nonceStore.read("nonce");
                // A missing nonce gives false.
                holder.element = nonce != null && Intrinsics.areEqual(Checksums.sha256Hex(nonce), jSONObject.getString("session"));
            }
            return holder.element;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null unless the record exists, is completed and has a positive total. Otherwise it
     * passes two things to AppUtils.openVerifiedMp4: the parent of the owner directory (the native
     * directory), and a proof with both received and manager totals set to the stored total.
     */
    public final synchronized File completedFile(NativeDownloadRecord nativeDownloadRecord) {
        restoreState();
        JSONObject jSONObject = this.records.get(key(nativeDownloadRecord.owner, nativeDownloadRecord.id));
        if (jSONObject == null) {
            return null;
        }
        long optLong = jSONObject.optLong("total", 0L);
        if (!Intrinsics.areEqual(jSONObject.optString("status"), "completed") || optLong <= 0) {
            return null;
        }
        File parentFile = fileFor(nativeDownloadRecord).getParentFile();
        Intrinsics.checkNotNull(parentFile);
        File parentFile2 = parentFile.getParentFile();
        Intrinsics.checkNotNull(parentFile2);
        return AppUtils.openVerifiedMp4(parentFile2, new NativeDownloadFileProof(nativeDownloadRecord.owner, nativeDownloadRecord.relativeName, true, optLong, optLong, nativeDownloadRecord.expectedTotal));
    }

    /**
     * Resolves native/<owner>/<relativeName> under the app's external downloads directory and
     * creates the owner directory. Throws when the record is invalid, storage is unavailable or
     * the directory cannot be made.
     */
    public final File fileFor(NativeDownloadRecord nativeDownloadRecord) {
        try {
            if (!nativeDownloadRecord.isValid()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File externalFilesDir = this.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir == null) {
                throw new IllegalStateException("storage_unavailable");
            }
            File file = new File(externalFilesDir, "native");
            File file2 = new File(file, String.valueOf(nativeDownloadRecord.owner));
            // mkdirs returns false when the directory already exists, so isDirectory decides.
            if (!file2.mkdirs() && !file2.isDirectory()) {
                throw new IllegalStateException("Check failed.");
            }
            // Canonical and absolute paths differ when a symbolic link or a .. segment is
            // involved, so a directory reached through either is rejected.
            if (!Intrinsics.areEqual(file.getCanonicalFile(), file.getAbsoluteFile()) || !Intrinsics.areEqual(file2.getCanonicalFile(), file2.getAbsoluteFile())) {
                throw new IllegalStateException("Check failed.");
            }
            File file3 = new File(file2, nativeDownloadRecord.relativeName);
            // The file's canonical parent must be the owner directory itself, so a name such as
            // "../x.mp4" or "sub/x.mp4" throws.
            if (!Intrinsics.areEqual(file3.getCanonicalFile(), file3.getAbsoluteFile()) || !Intrinsics.areEqual(file3.getCanonicalFile().getParentFile(), file2.getCanonicalFile())) {
                throw new IllegalStateException("Check failed.");
            }
            return file3;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Loads and validates the saved JSON array at most once. Each record is checked in full and
     * collected into a local map, and records receives them only if all pass. Any failure throws
     * and leaves both records and restored unchanged.
     */
    public final synchronized void restoreState() {
        try {
            if (this.restored) {
                return;
            }
            String saved = this.stateStore.read("state");
            if (saved != null) {
                JSONArray jSONArray = new JSONArray(saved);
                // Caps the stored array at 64 records, the same limit persistState enforces.
                if (jSONArray.length() > 64) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                int index = 0;
                while (index < jSONArray.length()) {
                    JSONObject jSONObject = jSONArray.getJSONObject(index);
                    long owner = jSONObject.getLong("owner");
                    long id = jSONObject.getLong("id");
                    if (owner <= 0 || id <= 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String string = jSONObject.getString("url");
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    if (!AppUtils.isAllowedUrl(string)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // session must be exactly 64 lowercase hex characters.
                    Pattern compile = Pattern.compile("^[a-f0-9]{64}$");
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    String string2 = jSONObject.getString("session");
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    if (!compile.matcher(string2).matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Iterator<String> keys = jSONObject.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    // Each record must have exactly these nine keys, no more and no fewer.
                    if (!SequencesKt.toSet(SequencesKt.asSequence(keys)).equals(SetsKt.setOf(new String[]{"owner", "id", "file", "url", "session", "status", "total", "tag", "error"}))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // file must be 32 lowercase hex characters followed by .mp4. total may not be
                    // negative, and error may hold at most 80 characters.
                    Pattern compile2 = Pattern.compile("^[a-f0-9]{32}\\.mp4$");
                    Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
                    String string3 = jSONObject.getString("file");
                    Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                    if (!compile2.matcher(string3).matches() || jSONObject.getLong("total") < 0 || jSONObject.getString("error").length() > 80) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (!SetsKt.setOf(new String[]{"queued", "downloading", "paused", "completed"}).contains(jSONObject.getString("status"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String string4 = jSONObject.getString("tag");
                    Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                    // An empty tag is allowed; any other tag must pass Checksums.isStrongEtag.
                    if (string4.length() != 0 && !Checksums.isStrongEtag(jSONObject.getString("tag"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String key = key(owner, id);
                    // Two records with the same owner and id cause the whole saved state to be
                    // rejected.
                    if (linkedHashMap.containsKey(key)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    linkedHashMap.put(key, jSONObject);
                    index++;
                }
                this.records.putAll(linkedHashMap);
            }
            this.restored = true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Flags are cleared first, so canContinue returns false on its next call. Connections are
     * copied to a list, so each ConnectionCloser task run on cancelExecutor receives a fixed
     * snapshot instead of the live map.
     */
    public final synchronized void cancelAll() {
        for (AtomicBoolean atomicBoolean : this.activeFlags.values()) {
            atomicBoolean.set(false);
        }
        for (HttpURLConnection httpURLConnection : CollectionsKt.toList(this.connections.values())) {
            this.cancelExecutor.execute(new ConnectionCloser(this, httpURLConnection, 0));
        }
    }

    /**
     * Starts a download for a restored record. Instead it invokes idleCallback on the calling
     * thread when an id is not positive, the key is already active or no record exists.
     */
    public final void startDownload(long owner, long id, IdleCallback idleCallback) throws JSONException {
        String key;
        JSONObject jSONObject;
        AtomicBoolean atomicBoolean;
        key = key(owner, id);
        atomicBoolean = new AtomicBoolean(true);
        synchronized (this) {
            restoreState();
            if (owner <= 0 || id <= 0 || this.activeFlags.containsKey(key) || !this.records.containsKey(key)) {
                jSONObject = null;
            } else {
                this.activeFlags.put(key, atomicBoolean);
                // The record is copied through its JSON text, so the task works on its own object
                // and not on the one held in records.
                jSONObject = new JSONObject(String.valueOf(this.records.get(key)));
            }
        }
        if (jSONObject == null) {
            idleCallback.invoke();
        } else {
            // The key stays in activeFlags after this returns, which blocks a second start for it;
            // the two-thread pool queues any further tasks.
            this.downloadExecutor.execute(new DownloadTask(this, idleCallback, owner, id, atomicBoolean, jSONObject, key));
        }
    }

    /**
     * Writes every record as one JSON array under "state". More than 64 records throws before
     * anything is written.
     */
    public final synchronized void persistState() {
        if (this.records.size() > 64) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        EncryptedPrefs encryptedPrefs = this.stateStore;
        Collection values = this.records.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        JSONArray jSONArray = new JSONArray(CollectionsKt.toList(values));
        String jSONArray2 = jSONArray.toString();
        Intrinsics.checkNotNullExpressionValue(jSONArray2, "toString(...)");
        encryptedPrefs.write("state", jSONArray2);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
