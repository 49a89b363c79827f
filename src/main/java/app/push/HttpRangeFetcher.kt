/*
 * Opens one HTTP GET for the job's URL, sending the session cookies and, when resuming, an
 * open-ended Range with If-Range. Before the request goes out, the connection is registered in
 * session.connections under downloadKey, guarded by the session lock and the active flag. The
 * returned RangeReply carries the status, headers, body stream, parsed Retry-After and a
 * ConnectionReleaser; the caller must close the stream and invoke the releaser. If opening the
 * reply fails, the connection is unregistered and disconnected before the error is rethrown.
 */
package app.push

import app.util.AppUtils.isAllowedUrl
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HttpRangeFetcher(
    private val request: JSONObject,
    private val session: NativeDownloadManager,
    private val active: AtomicBoolean,
    private val callback: Ref.LongRef,
    private val holder: Ref.BooleanRef,
    private val downloadKey: String,
) : (Long, String?) -> RangeReply {
    override fun invoke(requestedPosition: Long, previousEtag: String?): RangeReply {
        if (!NativeDownloadManager.canContinue(active, callback, holder, session, request)) {
            throw BridgeIoException("paused")
        }
        val url = request.getString("url")
        // require throws IllegalArgumentException for a URL that isAllowedUrl rejects.
        require(isAllowedUrl(url))
        // Missing cookies fail with IllegalStateException("session_unavailable") before any
        // connection is opened.
        val cookies = checkNotNull(session.nonceStore.read("cookies")) { "session_unavailable" }
        val cookie = CancellableRequest.buildCookieHeader(cookies)
        val connection = URL(url).openConnection() as HttpURLConnection
        // Checking the flag and registering happen together under the lock, so a pause taken under
        // that lock cannot slip between them.
        synchronized(session) {
            if (!active.get()) {
                connection.disconnect()
                throw BridgeIoException("paused")
            }
            session.connections[downloadKey] = connection
        }
        // Redirects are not followed, so a 3xx status reaches the caller, which rejects it.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", "SampleAndroid/1.0")
        connection.setRequestProperty("Cookie", cookie)
        // Asking for identity encoding keeps Content-Length and byte offsets in line with the
        // bytes written to the cache.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (requestedPosition > 0L) {
            connection.setRequestProperty("Range", "bytes=${requestedPosition}-")
            connection.setRequestProperty("If-Range", previousEtag)
        }
        return try {
            val status = connection.responseCode
            // Other statuses get an empty stream, so the caller can close the input the same way
            // in every case.
            val responseInput = if (status in setOf(200, 206)) {
                connection.inputStream
            } else {
                ByteArrayInputStream(ByteArray(0))
            }
            RangeReply(
                status,
                connection.getHeaderField("ETag"),
                connection.getHeaderField("Content-Range"),
                connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L,
                responseInput,
                RetryPolicy.parseRetryAfter(connection.getHeaderField("Retry-After")),
                ConnectionReleaser(session, connection, downloadKey),
            )
        } catch (error: Exception) {
            synchronized(session) {
                // The entry is removed only if it is still this connection, so a newer
                // registration under the same key is kept.
                if (session.connections[downloadKey] === connection) session.connections.remove(downloadKey)
            }
            connection.disconnect()
            throw error
        }
    }
}
