/*
 * Bridges download requests to two transports, keyed by an owner and an item id: Android's system
 * DownloadManager for older records whose transport is null, and a NativeDownloadManager for
 * records marked "range-v1". enqueue creates or reuses a stored record and starts the right
 * transfer. handle merges stored records with live system or range state into maps for the caller.
 * performAction cancels, removes or pauses one of them. Most entry points call leases.isValid(owner)
 * first. OfflineOwnerChanged resets those leases, so calls for the previous owner fail their next
 * check. The record list in downloadStore, the range manager's state map and the files under
 * dispatch() must be kept in step.
 */
package app.push

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import app.util.AppUtils
import bitmapdecode.EncryptedCaptionStore
import com.welriza.welriza_app.MainActivity
import com.welriza.welriza_app.NativeTransferService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.sentry.android.core.c0_2
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import app.prefs.EncryptedPrefs
import receiver.ReceiverFactory
import app.callbacks.RetryHandler
import session.SessionTokens

/**
 * activity supplies the Context for system services, external storage and the UI thread.
 * preferences supplies cookies and the session nonce.
 */
class NativeDownloadBridge(
    @JvmField val activity: MainActivity,
    @JvmField val preferences: EncryptedPrefs,
    @JvmField val eventSink: () -> Any?,
    private val errorSink: () -> Any?
) {
    /**
     * Shared executor; OfflineOwnerChanged uses it to run cleanup off the UI thread.
     */
    @JvmField val executor: ThreadPoolExecutor = IoExecutors.executor
    @JvmField val taskQueue = RetryHandler(ReceiverFactory(4, this))
    /**
     * Leases are checked against the stored nonce, which the supplier passed here reads.
     */
    @JvmField val leases = NonceCache(NonceSupplier(this, 0))
    @JvmField val downloadStore = DownloadStore(activity)
    /**
     * Per-download samples of the last received byte count and time, used by describeDownload to
     * compute speed.
     */
    private val speedSamples = RecentEntryCache(0)
    private val partialFiles = EncryptedCaptionStore(activity)
    /**
     * The range manager is looked up on first use, so system-only flows never construct it.
     */
    private val rangeSessions = lazy { NonceSupplier(this, 1).invoke() as NativeDownloadManager }
    private val allowedActions = setOf("enqueueDownload", "nativeDownloadsCapabilities", "nativeDownloadsLock", "nativeDownloadsOfflineOwner", "nativeDownloadBind", "nativeDownloadEnqueue", "nativeDownloadsList", "nativeDownloadPlayback", "nativeDownloadAction", "nativeDownloadCaptionStore", "nativeDownloadCaptions")
    /**
     * Counts owner changes; OfflineOwnerChanged increments it on every call.
     */
    @JvmField val callCounter = AtomicLong()
    /**
     * Volatile so the completion tasks and OfflineOwnerChanged see changes made on other threads.
     */
    @Volatile
    @JvmField var released = false

    /**
     * Applies a user action to one stored download. Any action other than cancel, remove, pause or
     * closePlayer throws IllegalArgumentException. An owner without a valid lease, or an unknown
     * (owner, id) pair, throws IllegalStateException.
     */
    fun performAction(
        owner: Long,
        id: Long,
        action: String
    ) {
        require(action in setOf("cancel", "remove", "pause", "closePlayer"))
        check(leases.isValid(owner))
        val records = downloadStore.readRecords()
        val record = AppUtils.findRecord(owner, id, records)
            ?: throw IllegalStateException("Download missing")
        // closePlayer only checks the lease and that the record exists; it changes nothing.
        if (action == "closePlayer") return
        // The lease is checked again after the store read, so an owner change in between stops the
        // action before anything is deleted.
        check(leases.isValid(owner))
        // Range transfers are stopped under the manager's lock, so a worker or enqueue never sees
        // a half-changed state map.
        if (record.transport == "range-v1") {
            val manager = getRangeManager()
            val pause = action == "pause"
            synchronized(manager) {
                manager.restoreState()
                val key = NativeDownloadManager.key(record.owner, record.id)
                // Setting the active flag to false signals the running transfer to stop. handle
                // reports such a transfer as "stopping" until the flag is gone.
                manager.activeFlags[key]?.set(false)
                val connection = manager.connections[key]
                if (connection != null) {
                    manager.cancelExecutor.execute(ConnectionCloser(manager, connection, 2))
                }
                // The state is marked paused for every action. For cancel and remove, the next
                // step then drops it entirely.
                manager.records[key]?.put("status", "paused")?.put("error", "user_paused")
                // For cancel or remove, the state entry and the partial file are both deleted, so
                // a later enqueue starts from zero.
                if (!pause) {
                    manager.records.remove(key)
                    manager.fileFor(record).delete()
                }
                manager.persistState()
            }
            // A pause keeps the stored record and its caption file, so the download can resume
            // through enqueue.
            if (action == "pause") return
        } else {
            // System-manager downloads cannot be paused from here; only cancel and remove reach
            // this branch.
            require(action != "pause")
            downloadManager().remove(record.downloadId)
        }
        // The list written back omits only the matching (owner, id) entry; all other records are
        // kept.
        downloadStore.writeRecords(records.filterNot { it.owner == owner && it.id == id })
        partialFiles.getCaptionFile(record).delete()
    }

    /**
     * Returns the finished file for a record, or null if it is not complete or fails verification.
     */
    fun completedFile(
        record: NativeDownloadRecord
    ): File? {
        // Range downloads are checked by the range manager, which knows the file layout.
        if (record.transport == "range-v1") {
            return getRangeManager().completedFile(record)
        }
        val cursor = downloadManager().query(
            DownloadManager.Query().setFilterById(record.downloadId)
        )
        return cursor.use {
            // A missing cursor or an id the system no longer knows gives null.
            if (it == null || !it.moveToFirst()) {
                null
            } else {
                val successful = it.getInt(
                    it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                ) == DownloadManager.STATUS_SUCCESSFUL
                val received = it.getLong(
                    it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                )
                val total = it.getLong(
                    it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                )
                // AppUtils.openVerifiedMp4 decides from the status, the byte counts and expectedTotal
                // whether the file under dispatch() counts as complete.
                AppUtils.openVerifiedMp4(
                    dispatch(),
                    NativeDownloadFileProof(
                        record.owner,
                        record.relativeName,
                        successful,
                        received,
                        total,
                        record.expectedTotal
                    )
                )
            }
        }
    }

    /**
     * Builds the status map shown to the caller. Range results later overlay their own keys on
     * this map.
     */
    fun describeDownload(
        record: NativeDownloadRecord,
        status: String,
        received: Long,
        total: Long
    ): Map<String, Any?> {
        var speed = 0.0
        // Speed is measured only while downloading; every other status reports 0.0.
        if (status == "downloading") {
            val samples = speedSamples
            val owner = record.owner
            val downloadId = record.downloadId
            // Uses monotonic time in milliseconds, so a change to the wall clock cannot give a
            // negative interval.
            val now = System.nanoTime() / 1_000_000
            synchronized(samples) {
                // Samples are keyed by (owner, downloadId). Non-positive ids and negative byte
                // counts are never recorded.
                if (owner > 0L && downloadId > 0L && received >= 0L && now >= 0L) {
                    val previous = samples.entries.put(owner to downloadId, PlaybackSample(received, now)) as PlaybackSample?
                    // Keeps at most 64 tracked downloads, dropping the oldest first.
                    while (samples.entries.size > 64) {
                        samples.entries.remove(samples.entries.keys.first())
                    }
                    if (previous != null) {
                        val elapsed = now - previous.time
                        // A sample gives a speed only if it arrived 1 to 5000 ms after the
                        // previous one and the byte count did not go down. For example, 3,000,000
                        // bytes then 5,000,000 bytes 2000 ms later gives 2,000,000 × 1000 / 2000 =
                        // 1,000,000 bytes per second. A gap over five seconds, or a count reset to
                        // zero, gives 0.
                        if (elapsed in 1L..5000L && received >= previous.bytes) {
                            speed = (received - previous.bytes) * 1000.0 / elapsed
                        }
                    }
                }
            }
        }
        // total is clamped at zero. speedAt is wall-clock time only while downloading. error is
        // always present and is one of two fixed messages, chosen by whether the status is
        // "paused".
        return mapOf(
            "id" to record.id.toString(),
            "content_id" to record.contentId,
            "source_variant" to (record.sourceVariant ?: ""),
            "title" to record.title,
            "label" to record.label,
            "created" to record.createdAt,
            "received" to received,
            "total" to total.coerceAtLeast(0L),
            "status" to status,
            "speed" to speed,
            "speedAt" to (if (status == "downloading") System.currentTimeMillis() else 0L),
            "error" to if (status == "paused") "\u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u0646\u062a\u0638\u0631 \u0627\u062a\u0635\u0627\u0644 \u06cc\u0627 \u0622\u0645\u0627\u062f\u0647\u200c\u0634\u062f\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0627\u0633\u062a\u061b \u0645\u062f\u06cc\u0631 \u062f\u0627\u0646\u0644\u0648\u062f \u062e\u0648\u062f\u06a9\u0627\u0631 \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u200c\u062f\u0647\u062f." else "\u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u0627\u0632 \u0635\u0641\u062d\u0647\u0654 \u0641\u06cc\u0644\u0645 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646."
        )
    }

    /**
     * Builds the Cookie header sent with system-manager requests from the JSON object stored under
     * "cookies". If nothing is stored, it throws IllegalStateException.
     */
    fun cookieHeader(): String {
        val raw = preferences.read("cookies")
            ?: throw IllegalStateException("Download login unavailable")
        // Raw JSON longer than 32768 characters is rejected before it is parsed.
        require(raw.length <= 32768)
        // Input that is not a JSON object of 1 to 8 wordpress_* cookies throws.
        return CancellableRequest.buildCookieHeader(raw)
    }

    /**
     * Starts or resumes a download and returns its downloadId. It requires a valid lease, a URL
     * passing AppUtils.isAllowedUrl, and a file name ending in ".mp4" (any case) of at most 160
     * characters. fileName is only checked; the stored file name is always a fresh random one.
     */
    fun enqueue(
        owner: Long,
        id: Long,
        contentId: Long,
        url: String,
        fileName: String,
        title: String,
        label: String,
        expectedTotal: Long,
        sourceVariant: String?
    ): Long {
        check(leases.isValid(owner))
        require(AppUtils.isAllowedUrl(url))
        require(fileName.length <= 160 && fileName.lowercase(Locale.ROOT).endsWith(".mp4"))
        val records = downloadStore.readRecords()
        val existing = records.firstOrNull { it.owner == owner && it.id == id }
        // Downloads that were started through the system download manager stay there.
        if (existing != null && existing.transport != "range-v1") {
            // Re-enqueueing an id must target the same content and variant, otherwise
            // IllegalArgumentException.
            require(existing.contentId == contentId && existing.sourceVariant == sourceVariant)
            val systemStatus = downloadManager().query(
                DownloadManager.Query().setFilterById(existing.downloadId)
            ).use {
                if (it != null && it.moveToFirst()) {
                    it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                } else {
                    null
                }
            }
            // A system download that is pending, running or paused, or finished with a verified
            // file, is returned as is, so repeated calls do not duplicate it.
            if (systemStatus in setOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED) ||
                (systemStatus == DownloadManager.STATUS_SUCCESSFUL && completedFile(existing) != null)
            ) {
                return existing.downloadId
            }
            // A failed or vanished system download is replaced with a new record under a fresh
            // 32-hex-character name. The old partial file is not reused.
            val relativeName = UUID.randomUUID().toString().replace("-", "") + ".mp4"
            // downloadId 1L is a placeholder; the id returned by enqueue replaces it before the
            // record is stored. The null transport keeps the record on the system path.
            val record = NativeDownloadRecord(owner, id, 1L, contentId, relativeName, title, label, System.currentTimeMillis(), expectedTotal, sourceVariant, null)
            require(record.isValid())
            val ownerDir = File(dispatch(), owner.toString())
            // The owner directory must exist before the system manager writes into it. mkdirs
            // returns false when it already exists, which is why isDirectory is also accepted.
            check(ownerDir.mkdirs() || ownerDir.isDirectory)
            // Both paths must resolve to themselves with no links or relative parts, so the system
            // writes where dispatch() later looks.
            check(ownerDir.canonicalFile == ownerDir.absoluteFile && dispatch().canonicalFile == dispatch().absoluteFile)
            val cookies = cookieHeader()
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .addRequestHeader("User-Agent", "ExampleAndroid/0.2")
                .addRequestHeader("Cookie", cookies)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "native/$owner/$relativeName")
            // The last lease check before the old system download is removed and a new one is
            // queued.
            check(leases.isValid(owner))
            val manager = downloadManager()
            // The old system entry is removed first, so at most one system download exists per
            // record.
            manager.remove(existing.downloadId)
            val enqueued = manager.enqueue(request)
            // If the owner changes or the store write fails after enqueueing, the new system
            // download is removed, so no download is left without a record.
            try {
                check(leases.isValid(owner))
                downloadStore.writeRecords(
                    records.filterNot { it.owner == owner && it.id == id } + NativeDownloadRecord(record.owner, record.id, enqueued, record.contentId, record.relativeName, record.title, record.label, record.createdAt, record.expectedTotal, record.sourceVariant, record.transport)
                )
                return enqueued
            } catch (e: Exception) {
                manager.remove(enqueued)
                throw e
            }
        }
        // An existing range record whose file is already complete is returned without restarting.
        if (existing != null) {
            require(existing.contentId == contentId && existing.sourceVariant == sourceVariant)
            if (getRangeManager().completedFile(existing) != null) {
                return existing.downloadId
            }
        }
        // At most 64 records are stored in total. Resuming an existing record is not limited.
        require(existing != null || records.size < 64)
        // The id is taken from nanoTime with the sign bit cleared and a floor of 1, so it is never
        // zero or negative.
        val record = existing ?: NativeDownloadRecord(
            owner,
            id,
            (System.nanoTime() and Long.MAX_VALUE).coerceAtLeast(1L),
            contentId,
            UUID.randomUUID().toString().replace("-", "") + ".mp4",
            title,
            label,
            System.currentTimeMillis(),
            expectedTotal,
            sourceVariant,
            "range-v1"
        )
        check(record.isValid() && leases.isValid(owner))
        // A new record is stored before any transfer starts. An existing one is left as is.
        if (existing == null) {
            downloadStore.writeRecords(records + record)
        }
        // The session nonce must be present; otherwise
        // IllegalStateException("session_unavailable").
        val nonce = preferences.read("nonce")
            ?: throw IllegalStateException("session_unavailable")
        val manager = getRangeManager()
        synchronized(manager) {
            manager.restoreState()
            // Rechecked under the lock, because the manager's state may have been reloaded since
            // the first checks.
            require(record.transport == "range-v1" && record.isValid() && AppUtils.isAllowedUrl(url))
            val key = NativeDownloadManager.key(record.owner, record.id)
            // If a transfer is already active, nothing new is started. If it is still stopping
            // after a pause or cancel (flag false), the check throws.
            if (manager.activeFlags.containsKey(key)) {
                check(manager.activeFlags[key]!!.get())
            } else {
                val previous = manager.records[key]
                // An old state may only be reused if it names the same file. This stops a resume
                // from appending to another record's partial data.
                require(previous == null || previous.getString("file") == record.relativeName)
                // At most 64 range states. Replacing an existing state is not limited.
                require(previous != null || manager.records.size < 64)
                val state = JSONObject()
                state.put("owner", record.owner)
                state.put("id", record.id)
                state.put("file", record.relativeName)
                state.put("url", url)
                state.put("session", SessionTokens.fromNonce(nonce))
                state.put("status", "queued")
                // A known total carries over. For example, a previous total of 1048576 is kept
                // even if expectedTotal differs, and with no previous state expectedTotal is used.
                // The tag is kept too, while the error is cleared.
                state.put("total", previous?.optLong("total", record.expectedTotal) ?: record.expectedTotal)
                state.put("tag", previous?.optString("tag", "") ?: "")
                state.put("error", "")
                manager.records[key] = state
                manager.persistState()
                val context: Context = manager.appContext
                val intent = Intent(context, NativeTransferService::class.java)
                    .putExtra("owner", record.owner)
                    .putExtra("id", record.id)
                // From API 26 a background app must use startForegroundService; older releases
                // take a plain startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }
        return record.downloadId
    }

    /**
     * Handles a change of offline owner. It invalidates all leases and drops speed history, then
     * queues follow-up work unless the bridge has been released.
     */
    fun OfflineOwnerChanged(
        cleanup: Boolean
    ) {
        callCounter.incrementAndGet()
        // After this reset, lease checks already in progress fail when they next run.
        leases.reset()
        synchronized(speedSamples) { speedSamples.entries.clear() }
        // DispatchTask mode 0 is posted to the UI thread.
        if (!released) activity.runOnUiThread(DispatchTask(this, 0))
        // Mode 1 runs on the executor only when cleanup is requested. runCatching swallows a
        // rejected submission.
        if (cleanup && !released) runCatching {
            executor.execute(
                DispatchTask(
                    this,
                    1
                )
            )
        }
    }

    /**
     * Looks the service up on each call by its Context name "download".
     */
    fun downloadManager(): DownloadManager {
        return activity.getSystemService("download") as DownloadManager
    }

    /**
     * Root of system-manager files: the app-specific external Downloads directory plus "native",
     * canonicalized. It throws when external storage is unavailable.
     */
    fun dispatch(): File {
        val identifier = activity.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        )
            ?: throw IllegalStateException(
                "Download storage unavailable"
            )
        return File(
            identifier,
            "native"
        ).canonicalFile
    }

    /**
     * Returns status maps for every stored download of the given owner, newest first. It checks
     * the lease both before and after the queries.
     */
    fun handle(
        activityHandle: Long
    ): List<Map<String, Any?>> {
        check(leases.isValid(activityHandle))
        val records = downloadStore.readRecords().filter { it.owner == activityHandle }
        if (records.isEmpty()) return emptyList(
        )

        // Only records with a null transport are in this map, keyed by downloadId. They are looked
        // up with one batched system query.
        val proofs = records.filter { it.transport == null }.associateBy { it.downloadId }
        val statuses = LinkedHashMap<Long, Map<String, Any?>>(
        )

        if (proofs.isNotEmpty()) {
            val manager = downloadManager()
            // The spread array filters the query to exactly these ids.
            val query = DownloadManager.Query(
            ).setFilterById(
                *proofs.keys.toLongArray(
                )
            )
            manager.query(
                query
            ).use {
                cursor ->
                if (cursor != null) {
                    val identifierColumn = cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_ID
                    )
                    val statusColumn = cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS
                    )
                    val receivedColumn = cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                    )
                    val totalColumn = cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                    )
                    while (cursor.moveToNext()) {
                        val identifier = cursor.getLong(
                            identifierColumn
                        )
                        // Rows for ids not in this map are skipped.
                        val record = proofs[identifier] ?: continue
                        val systemStatus = cursor.getInt(
                            statusColumn
                        )
                        val received = cursor.getLong(
                            receivedColumn
                        ).coerceAtLeast(
                            0L
                        )
                        val total = cursor.getLong(
                            totalColumn
                        )
                        // System states map onto the caller's vocabulary. Any state not listed
                        // here, such as STATUS_FAILED, becomes "failed".
                        val status = when (systemStatus) {
                            DownloadManager.STATUS_PENDING -> "queued"
                            DownloadManager.STATUS_RUNNING -> "downloading"
                            DownloadManager.STATUS_PAUSED -> "paused"
                            // A success from the system only counts as "completed" if the file
                            // passes the same verification completedFile uses.
                            DownloadManager.STATUS_SUCCESSFUL -> if (AppUtils.openVerifiedMp4(
                                    dispatch(),
                                    NativeDownloadFileProof(
                                        record.owner,
                                        record.relativeName,
                                        true,
                                        received,
                                        total,
                                        record.expectedTotal
                                    )
                                ) != null
                            ) "completed" else "failed"

                            else -> "failed"
                        }
                        // When the system reports no size (zero or less), the record's expected
                        // total is shown instead.
                        statuses[record.downloadId] = describeDownload(
                            record,
                            status,
                            received,
                            if (total <= 0L) record.expectedTotal else total
                        )
                    }
                }
            }
        }
        // Rechecked so that results for an owner replaced during the queries are not returned.
        check(leases.isValid(activityHandle))
        // A system record the cursor did not return is reported as failed with zero bytes
        // received.
        return records.sortedByDescending { it.createdAt }.map { record ->
            if (record.transport == "range-v1") {
                val manager = getRangeManager()
                val rangeState = synchronized(
                    manager
                ) {
                    manager.restoreState(
                    )
                    val key = NativeDownloadManager.key(
                        record.owner,
                        record.id
                    )
                    val state = manager.records[key]
                    // A missing state entry reads as paused.
                    var status = state?.optString(
                        "status"
                    )
                        ?: "paused"
                    // A state saying completed whose file the manager no longer returns is
                    // downgraded below to failed with code missing_file.
                    val missingFile = status == "completed" && manager.completedFile(
                        record
                    ) == null
                    val code = when {
                        missingFile -> "missing_file"
                        // Partial bytes on disk with no saved state get the code
                        // validator_missing.
                        state == null && manager.fileFor(record).length() > 0L -> "validator_missing"
                        state == null -> null
                        else -> state.optString("error")
                    }
                    // These codes mean the partial data cannot be continued, so resumable is
                    // false. For example, size_changed gives resumable false, while user_paused or
                    // server_busy give true.
                    val permanent = code in setOf(
                        "validator_missing",
                        "representation_changed",
                        "size_changed",
                        "invalid_range",
                        "invalid_length",
                        "missing"
                    )
                    // A queued or downloading state with no active flag has no transfer running,
                    // so it is shown as paused.
                    if (missingFile) {
                        status = "failed"
                    } else if (status in setOf(
                            "queued",
                            "downloading"
                        ) && !manager.activeFlags.containsKey(key)
                    ) {
                        status = "paused"
                    }
                    // received is the current length of the partial file on disk, not a stored
                    // counter. Each error code maps to one fixed message, and any other code,
                    // including an empty one, gets the last message.
                    mapOf(
                        "status" to status,
                        "received" to manager.fileFor(
                            record
                        )
                            .length(),
                        "total" to (state?.optLong(
                            "total",
                            0L
                        )
                            ?: 0L),
                        "error" to when (code) {
                            "validator_missing", "missing" -> "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u062f\u0627\u0645\u0647\u0654 \u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u061b \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u06cc\u0645\u0647\u200c\u06a9\u0627\u0631\u0647 \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646."
                            "size_changed", "invalid_range", "representation_changed", "invalid_length" -> "\u0646\u0633\u062e\u0647\u0654 \u0641\u0627\u06cc\u0644 \u062a\u063a\u06cc\u06cc\u0631 \u06a9\u0631\u062f\u0647\u061b \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u06cc\u0645\u0647\u200c\u06a9\u0627\u0631\u0647 \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646 \u0648 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u0631\u0627 \u0628\u06af\u06cc\u0631."
                            "missing_file" -> "\u0641\u0627\u06cc\u0644 \u06a9\u0627\u0645\u0644 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a\u0634 \u06a9\u0646."
                            "user_paused" -> "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u062a\u0648\u0642\u0641 \u0627\u0633\u062a\u061b \u0647\u0631 \u0648\u0642\u062a \u062e\u0648\u0627\u0633\u062a\u06cc \u0627\u062f\u0627\u0645\u0647 \u0628\u062f\u0647."
                            "lease_expired" -> "\u0628\u0631\u0627\u06cc \u062a\u0627\u0632\u0647\u200c\u06a9\u0631\u062f\u0646 \u0645\u062c\u0648\u0632 \u0648 \u0627\u062f\u0627\u0645\u0647\u0654 \u0647\u0645\u06cc\u0646 \u0641\u0627\u06cc\u0644\u060c \u00ab\u0627\u062f\u0627\u0645\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646."
                            "server_busy" -> "\u0633\u0631\u0648\u0631 \u0632\u0645\u0627\u0646 \u0627\u0646\u062a\u0638\u0627\u0631 \u0628\u06cc\u0634\u062a\u0631\u06cc \u062e\u0648\u0627\u0633\u062a\u0647\u061b \u0641\u0627\u06cc\u0644 \u0646\u06cc\u0645\u0647\u200c\u06a9\u0627\u0631\u0647 \u062d\u0641\u0638 \u0634\u062f\u0647\u060c \u06a9\u0645\u06cc \u0628\u0639\u062f \u00ab\u0627\u062f\u0627\u0645\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646."
                            else -> "\u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u062a\u0648\u0642\u0641 \u0634\u062f\u061b \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646 \u0648 \u00ab\u0627\u062f\u0627\u0645\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646."
                        },
                        "resumable" to !permanent,
                        "stopping" to (manager.activeFlags[key]?.get() == false)
                    )
                }
                /**
                 * The range map is added last, so its status, received, total and error replace
                 * those from describeDownload. resumable and stopping are added as new keys.
                 */
                describeDownload(
                    record,
                    rangeState["status"] as String,
                    rangeState["received"] as Long,
                    rangeState["total"] as Long
                ) + rangeState
            } else (statuses[record.downloadId] ?: describeDownload(
                record,
                "failed",
                0L,
                record.expectedTotal
            )) + mapOf("resumable" to false)
        }
    }

    /**
     * Dispatches the download methods named in allowedActions.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method !in allowedActions) {
            result.notImplemented()
            return
        }
        val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // Owned playback answers its raw result through DownloadCallback on the player.
        if (method == "nativeDownloadPlayback") {
            val id = try {
                longArgument("id", arguments)
            } catch (e: IllegalArgumentException) {
                result.error("invalid_args", e.message, null)
                return
            }
            val player = activity.engineSession
            player.release()
            player.checkVisible = true
            try {
                executor.execute(c0_2(this, id, DownloadCallback(player.releaseEpoch, player, result, id), 3))
            } catch (e: RejectedExecutionException) {
                player.release()
                result.error("download_unavailable", "Owned download unavailable", null)
            }
            return
        }
        val callback = taskQueue.register(FirebaseIntentTask(result, if (method == "enqueueDownload" || method == "nativeDownloadEnqueue") 1 else 2))
        if (released) {
            callback.deliver(null, true)
            return
        }
        // A bind is tied to the owner generation of the moment it arrives.
        val generation = callCounter.get()
        try {
            executor.execute {
                try {
                    runCall(method, arguments, callback, generation)
                } catch (e: Exception) {
                    callback.deliver(ErrorInfo(if (e is IllegalArgumentException) "invalid_args" else "download_unavailable", e.message ?: method), false)
                }
            }
        } catch (e: RejectedExecutionException) {
            callback.deliver(null, true)
        }
    }

    /**
     * Runs one queued call off the UI thread. Calls for an owner answer through BridgeCompletionTask,
     * so a lease lost meanwhile turns the value into download_closed.
     */
    private fun runCall(method: String, arguments: Map<*, *>, callback: ResultCallback, generation: Long) {
        when (method) {
            "nativeDownloadBind" -> {
                c0_2(this, generation, callback, 4).run()
                return
            }
            "nativeDownloadsCapabilities" -> {
                callback.deliver(mapOf("range" to true, "captions" to (Build.VERSION.SDK_INT >= 23), "playback" to true, "maxDownloads" to 64), false)
                return
            }
            "nativeDownloadsLock" -> {
                if (arguments["locked"] as? Boolean ?: throw IllegalArgumentException("Invalid argument")) leases.hold() else leases.release()
                callback.deliver(null, false)
                return
            }
            "nativeDownloadsOfflineOwner" -> {
                if (arguments["owner"] == null) {
                    OfflineOwnerChanged(true)
                } else {
                    val owner = longArgument("owner", arguments)
                    require(owner > 0L)
                    val nonce = preferences.read("nonce") ?: throw IllegalStateException("session_unavailable")
                    downloadStore.prefs.write("offlineOwner", JSONObject().put("owner", owner).put("session", SessionTokens.fromNonce(nonce)).toString())
                    OfflineOwnerChanged(false)
                }
                callback.deliver(null, false)
                return
            }
        }
        val owner = longArgument("owner", arguments)
        val value: Any? = when (method) {
            "nativeDownloadsList" -> handle(owner)
            "nativeDownloadAction" -> {
                val action = stringArgument("action", arguments)
                performAction(owner, longArgument("id", arguments), action)
                // Closing the player only ends an owned playback, never a streamed one.
                if (action == "closePlayer") activity.runOnUiThread { if (activity.engineSession.checkVisible) activity.engineSession.release() }
                null
            }
            "nativeDownloadCaptionStore", "nativeDownloadCaptions" -> {
                check(leases.isValid(owner))
                val record = AppUtils.findRecord(owner, longArgument("id", arguments), downloadStore.readRecords())
                    ?: throw IllegalStateException("Download missing")
                if (method == "nativeDownloadCaptions") {
                    partialFiles.readCaptions(record)?.let {
                        mapOf("content_id" to it.contentId, "source_variant" to it.sourceVariant, "track_id" to it.trackId, "language" to it.language, "label" to it.label, "content" to it.content)
                    }
                } else {
                    val lease = leases.lookupNonce(owner) ?: throw IllegalStateException("Download closed")
                    val caption = NativeCaption(longArgument("content_id", arguments), stringArgument("source_variant", arguments), longArgument("track_id", arguments), stringArgument("language", arguments), stringArgument("label", arguments), stringArgument("content", arguments))
                    partialFiles.writeCaptions(record, caption, ConditionTask(this, owner, lease, 0))
                    null
                }
            }
            else -> enqueue(
                owner,
                longArgument("id", arguments),
                longArgument("content_id", arguments),
                stringArgument("url", arguments),
                stringArgument("file_name", arguments),
                stringArgument("title", arguments),
                stringArgument("label", arguments),
                longArgument("expected_total", arguments),
                arguments["source_variant"]?.let { stringArgument("source_variant", arguments) }
            )
        }
        activity.runOnUiThread(BridgeCompletionTask(this, owner, leases.lookupNonce(owner) ?: 0L, callback, value, 0))
    }

    /**
     * True when notifications are enabled and the job scheduler is available.
     */
    fun selfTest(): Boolean {
        return (eventSink() as NotificationManager?)?.areNotificationsEnabled() == true && errorSink() is JobScheduler
    }

    /**
     * Packages of installed apps that could route this device's traffic.
     */
    fun detectZapretApps(): List<String> =
        // Apps offering a VPN service; the manifest's <queries> entry makes them visible.
        activity.packageManager.queryIntentServices(Intent("android.net.VpnService"), 0)
            .mapNotNull { it.serviceInfo?.packageName }.filter { it != activity.packageName }.distinct()

    /**
     * The first call builds the manager; later calls return the same instance.
     */
    fun getRangeManager(): NativeDownloadManager = rangeSessions.value

    companion object {
        /**
         * Reads a numeric argument. It accepts Int (widened to Long) or Long; anything else,
         * including a missing key, throws IllegalArgumentException.
         */
        @JvmStatic
        fun longArgument(key: String, arguments: Map<*, *>): Long {
            val value = arguments[key]
            if (value is Int) {
                return value.toLong()
            }
            if (value !is Long) {
                throw IllegalArgumentException("Invalid numeric argument")
            }
            return value
        }

        /**
         * Reads a string argument. A missing or non-string value throws IllegalArgumentException.
         */
        @JvmStatic
        fun stringArgument(key: String, arguments: Map<*, *>): String {
            return arguments[key] as? String
                ?: throw IllegalArgumentException("Invalid argument")
        }
    }
}
