/*
 * Downloads one remote file into a cache file, resuming from the bytes already cached and checking
 * every step against the stored entity tag and expected total in the job JSON. invoke measures the
 * cache, asks HttpRangeFetcher for a range that starts at the cached length, or at the last byte
 * when the cache already looks complete, and then checks the status, ETag, Content-Range and
 * Content-Length. It then either appends the body while reporting progress through
 * DownloadProgressListener, or compares one overlap byte. Failures surface as BridgeIoException
 * codes or TemporaryHttpException; on success the file is verified and, under the session lock,
 * the record is marked completed.
 */
package app.push

import app.util.AppUtils.openVerifiedMp4
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The Ref holders are shared with the caller: callback and holder go to every canContinue check,
 * listener goes to the progress listener, and statusRef is set to "completed" only on success.
 */
class DownloadJob(
    private val cacheFile: File,
    private val jobJson: JSONObject,
    private val startTime: Long,
    private val config: NativeDownloadRecord,
    private val session: NativeDownloadManager,
    private val statusRef: Ref.ObjectRef<String>,
    private val running: AtomicBoolean,
    private val callback: Ref.LongRef,
    private val holder: Ref.BooleanRef,
    private val downloadKey: String,
    private val listener: Ref.LongRef,
) : () -> Unit {
    override fun invoke() {
        val previousEtag = jobJson.optString("tag").ifEmpty { null }
        val expectedTotal = jobJson.optLong("total", 0L)
        val fetchRange = HttpRangeFetcher(jobJson, session, running, callback, holder, downloadKey)
        val updateProgress = DownloadProgressListener(jobJson, listener, session, running, downloadKey)
        // A missing cache file counts as zero cached bytes, so the job starts a fresh download.
        val cached = if (cacheFile.exists()) cacheFile.length() else 0L
        // Cached bytes can only be resumed with If-Range when a stored tag is present.
        if (cached > 0L && !previousEtag.isPresent()) {
            throw BridgeIoException("validator_missing")
        }
        // A cache longer than the known total cannot be a prefix of the same file.
        if (expectedTotal > 0L && cached > expectedTotal) {
            throw BridgeIoException("size_changed")
        }
        if (!NativeDownloadManager.canContinue(running, callback, holder, session, jobJson)) {
            throw BridgeIoException("paused")
        }
        // A fully cached file re-requests its last byte to confirm the remote copy is unchanged.
        val completeVerifiedCacheRequest = cached > 0L && cached == expectedTotal
        // Example: with cached = 1000 and expectedTotal = 1000, the request becomes "bytes=999-",
        // so the server must send exactly one byte.
        val requestPosition = if (completeVerifiedCacheRequest) cached - 1L else cached
        // The stored tag goes out only when resuming; HttpRangeFetcher adds Range and If-Range
        // only for a position above zero.
        val reply = fetchRange(requestPosition, if (cached > 0L) previousEtag else null)
        try {
            val status = reply.status
            var total = reply.length
            var contentRange = reply.contentRange
            val etag = reply.etag
            // These statuses are treated as an expired lease rather than as retryable errors.
            if (status in setOf(401, 403, 410)) throw BridgeIoException("lease_expired")
            if (status in RetryPolicy.RETRYABLE_CODES) {
                throw TemporaryHttpException(status, reply.retryAfterMillis)
            }
            if (status !in setOf(200, 206)) throw BridgeIoException("http_unavailable")
            if (!etag.isPresent()) throw BridgeIoException("validator_missing")
            // With If-Range, a server whose validator no longer matches answers 200 with the full
            // body, so a resume accepts only 206 with the same ETag.
            if (cached > 0L && (status != 206 || etag != previousEtag)) {
                throw BridgeIoException("representation_changed")
            }
            val remaining: Long
            if (status == 206) {
                // The header must be exactly "bytes start-end/total"; any other shape, or a number
                // too large for a Long, is rejected as invalid_range.
                val matched = ("^bytes ([0-9]+)-([0-9]+)/([0-9]+)\$").toRegex()
                    .matchEntire(contentRange.orEmpty()) ?: throw BridgeIoException("invalid_range")
                val start = matched.groupValues[1].toLongOrNull()
                    ?: throw BridgeIoException("invalid_range")
                val end = matched.groupValues[2].toLongOrNull()
                    ?: throw BridgeIoException("invalid_range")
                val parsedTotal = matched.groupValues[3].toLongOrNull()
                    ?: throw BridgeIoException("invalid_range")
                val expectedStart = if (completeVerifiedCacheRequest) cached - 1L else cached
                // The range must begin at the requested position and run to the last byte of the
                // file.
                if (start != expectedStart || parsedTotal <= 0L || end < start || end != parsedTotal - 1L) {
                    throw BridgeIoException("invalid_range")
                }
                // Example: a resume with cached = 400 and "bytes 400-999/1000" gives remaining =
                // 600, which must equal Content-Length; the one-byte check gives 1000 - 999 = 1.
                remaining = parsedTotal - (if (completeVerifiedCacheRequest) cached - 1L else cached)
                if (total != remaining) throw BridgeIoException("invalid_length")
                total = parsedTotal
            } else {
                // A 200 reply is accepted only for a fresh download, with no Content-Range and a
                // positive Content-Length.
                if (cached != 0L || contentRange != null) throw BridgeIoException("invalid_range")
                if (total <= 0L) throw BridgeIoException("invalid_length")
                remaining = total
            }
            if (expectedTotal > 0L && total != expectedTotal) {
                throw BridgeIoException("size_changed")
            }
            if (!completeVerifiedCacheRequest) {
                updateProgress(cached, total, etag!!)
                // Append mode keeps the cached prefix when resuming; a fresh download truncates
                // the file.
                FileOutputStream(cacheFile, cached > 0L).use { output ->
                    val buffer = ByteArray(65_536)
                    var copied = 0L
                    // Each read is capped at remaining - copied, so no more than the declared
                    // length is written. End-of-stream before that point fails as
                    // incomplete_transfer, and a zero-byte read is simply retried.
                    while (copied < remaining) {
                        if (!NativeDownloadManager.canContinue(running, callback, holder, session, jobJson)) {
                            throw BridgeIoException("paused")
                        }
                        val read = reply.input.read(
                            buffer,
                            0,
                            minOf(buffer.size.toLong(), remaining - copied).toInt(),
                        )
                        if (read < 0) throw IOException("incomplete_transfer")
                        if (read == 0) continue
                        // Checking again after the blocking read means bytes that arrive after a
                        // pause are never appended.
                        if (!NativeDownloadManager.canContinue(running, callback, holder, session, jobJson)) {
                            throw BridgeIoException("paused")
                        }
                        output.write(buffer, 0, read)
                        copied += read
                        // Progress is reported as an absolute position, so a resumed download
                        // counts up from cached rather than from zero.
                        updateProgress(cached + copied, total, etag)
                    }
                    output.flush()
                    // The data is forced to storage before the length check and the completed
                    // status depend on it.
                    output.fd.sync()
                }
                // The final on-disk length must equal the total taken from Content-Range or
                // Content-Length.
                if (cacheFile.length() != total) throw BridgeIoException("invalid_length")
            } else {
                // The one overlap byte must match the last cached byte, or the cached copy is
                // treated as stale.
                val overlapByte = reply.input.read()
                if (!NativeDownloadManager.canContinue(running, callback, holder, session, jobJson)) {
                    throw BridgeIoException("paused")
                }
                val expectedByte = RandomAccessFile(cacheFile, "r").use { file ->
                    file.seek(cached - 1L)
                    file.read()
                }
                if (overlapByte < 0 || overlapByte != expectedByte) {
                    throw BridgeIoException("representation_changed")
                }
                updateProgress(cached, total, etag!!)
            }
        } finally {
            // Errors from closing the stream are swallowed so that the connection closer still
            // runs.
            runCatching { reply.input.close() }
            reply.closer()
        }
        // Throws IllegalStateException if the job stopped after the transfer finished.
        check(NativeDownloadManager.canContinue(running, callback, holder, session, jobJson))
        val completedProof = NativeDownloadFileProof(
            startTime,
            config.relativeName,
            true,
            jobJson.getLong("total"),
            jobJson.getLong("total"),
            config.expectedTotal,
        )
        // Fails with IllegalStateException when openVerifiedMp4 returns null for the file's
        // grandparent directory and this proof.
        checkNotNull(openVerifiedMp4(cacheFile.parentFile!!.parentFile!!, completedProof))
        synchronized(session) {
            // A job that was stopped, or whose record was removed meanwhile, leaves the session
            // untouched.
            if (!running.get() || !session.records.contains(downloadKey)) return@synchronized
            // The status change is persisted and published through statusRef while the session
            // lock is still held.
            session.records[downloadKey]!!.put("status", "completed").put("error", "")
            session.persistState()
            statusRef.element = "completed"
        }
    }
}
