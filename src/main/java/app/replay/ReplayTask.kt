/*
 * Bundles several unrelated background jobs into one Runnable: taskType picks the branch, and the
 * four stored values are cast back to the types that branch expects. The branches release an audio
 * track and the shared audio executor, hand work to Sentry helpers for envelope observing, profile
 * chunks, screenshots and window callbacks, and fire a one-shot notification timeout. Any taskType
 * outside 0 to 6 serves read and write requests for encrypted resume frames coming from a Flutter
 * method channel. The screenshot branches count down a latch in finally, so a thread waiting on it
 * is released even when the work throws. The resume-frame branch does its file work on the running
 * thread and posts the answer to the main looper.
 */
package app.replay

import android.app.Activity
import android.graphics.Canvas
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.util.Base64
import android.view.View
import android.view.Window
import app.audio.AudioReleaseCallback
import app.common.ReleaseRunnable
import app.engine.EngineCoordinator
import app.push.EnrollmentCallback
import app.push.OrderComparator
import app.push.ResumeFrameStore
import app.task.DispatchTask
import app.util.AppUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.ProfileChunk
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.EnvelopeFileObserverIntegration
import io.sentry.android.core.ScreenshotEventProcessor
import io.sentry.android.core.internal.util.k_2
import io.sentry.android.core.l1_2
import io.sentry.android.core.q0_2
import io.sentry.z1
import java.io.File
import java.util.RandomAccess
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Shared runnable; taskType selects which of the bundled jobs runs with the four captured values.
class ReplayTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val taskType: Int,
) : Runnable {

    /**
     * Puts its arguments into first through fourth as didRespond, timeout, handler and state with
     * type 6, the order that branch of run casts them back in.
     */
    constructor(
        handler: Handler,
        didRespond: AtomicBoolean,
        timeout: Ref.ObjectRef<*>,
        coordinator: EngineCoordinator,
        state: EnrollmentCallback,
    ) : this(didRespond, timeout, handler, state, 6)

    /**
     * Each branch casts first to fourth to fixed types, so a task built with values of other types
     * for its taskType fails with ClassCastException when it runs.
     */
    override fun run() {
        when (taskType) {
            0 -> {
                val audioTrack = first as AudioTrack
                val audioReleaseCallback = second as AudioReleaseCallback?
                val handler = third as Handler
                val holder = fourth as SessionHolder
                try {
                    // The finally block runs even if flush or release throws, so the callback is
                    // still posted and the reference count still drops.
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // Posting only while the looper thread is alive avoids queueing the callback
                    // on a thread that will never run it; a null callback skips the post.
                    if (audioReleaseCallback != null && handler.looper.thread.isAlive()) {
                        handler.post(ReleaseRunnable(audioReleaseCallback, 8, holder))
                    }
                    // The shared executor is shut down once the last user releases it.
                    synchronized(AudioExecutorHolder.lock) {
                        // The decrement and the zero check share the lock, so two concurrent
                        // releases cannot both miss the zero and leave the executor running.
                        AudioExecutorHolder.refCount--
                        if (AudioExecutorHolder.refCount == 0) {
                            AudioExecutorHolder.executor?.shutdown()
                            AudioExecutorHolder.executor = null
                        }
                    }
                }
            }
            1 -> {
                val observer = first as EnvelopeFileObserverIntegration
                val scopes = second as IScopes
                val options = third as SentryOptions
                val directory = fourth as String?
                val lock = observer.m
                // The lock is acquired before use, and use closes it when the block ends, also
                // when the call inside throws.
                lock.acquire()
                lock.use {
                    if (!observer.l) observer.a(scopes, options, directory)
                }
            }
            2 -> {
                val callback = first as l1_2
                val scopes = second as IScopes
                val chunk = third as z1
                val options = fourth as SentryOptions
                // Nothing is captured when callback.u is set; otherwise the chunk's fields are
                // copied into a new ProfileChunk, with d passed before c.
                if (!callback.u.get()) {
                    val profileChunk = ProfileChunk(
                        chunk.a,
                        chunk.b,
                        chunk.d,
                        chunk.c,
                        chunk.e,
                        chunk.f,
                        options,
                    )
                    profileChunk.t = chunk.g
                    scopes.captureProfileChunk(profileChunk)
                }
            }
            3 -> {
                val processor = first as ScreenshotEventProcessor
                val resultRef = second as AtomicReference<Any?>
                val activity = third as Activity
                val latch = fourth as CountDownLatch
                // If b throws, resultRef keeps its previous value, yet the latch still counts down
                // so the waiting thread wakes and reads whatever is there.
                try {
                    resultRef.set(processor.b(activity))
                } finally {
                    latch.countDown()
                }
            }
            4 -> {
                val window = first as Window
                val callback = second as Window.Callback
                val runner = third as Runnable
                val provider = fourth as q0_2
                // peekDecorView does not create the decor view, so when none exists yet the window
                // callback is left unchanged and k_2.b is not called.
                val decorView = window.peekDecorView()
                if (decorView != null) {
                    window.callback = callback
                    k_2.b(decorView, runner, provider)
                }
            }
            5 -> {
                val rootView = first as View
                val canvas = second as Canvas
                val logger = third as ILogger
                val latch = fourth as CountDownLatch
                try {
                    // Drawing errors are logged, not rethrown, and the latch is released in every
                    // case, so the waiter is not left blocked by a failed draw.
                    rootView.draw(canvas)
                } catch (throwable: Throwable) {
                    logger.log(SentryLevel.ERROR, "Taking screenshot failed (view.draw).", throwable)
                } finally {
                    latch.countDown()
                }
            }
            6 -> {
                val didRespond = first as AtomicBoolean
                @Suppress("UNCHECKED_CAST")
                val timeout = second as Ref.ObjectRef<Runnable?>
                val handler = third as Handler
                val state = fourth as EnrollmentCallback
                // The stored values are passed in a different order, handler before timeout,
                // together with null and the tag notification_timeout.
                EngineCoordinator.runOnce(didRespond, handler, timeout, state, null, "notification_timeout")
            }
            else -> {
                val store = first as ResumeFrameStore
                val arguments = second as Map<String, Any?>
                val call = third as MethodCall
                val result = fourth as MethodChannel.Result
                // Any failure yields a null response for the caller.
                val response = runCatching<Any?> {
                    // A closed store, or a nonce that is missing, empty or different from the
                    // stored one, throws inside runCatching and so becomes a null response.
                    if (store.closed) throw IllegalStateException("Check failed.".toString())
                    val requestNonce = arguments["session_nonce"] as? String
                    if (requestNonce != null && requestNonce.length != 0 && store.settings.read("nonce") == requestNonce) {
                        // Both branches derive the key and file from the request identifiers, so a
                        // read with the same identifiers finds the file a write produced.
                        val key = ResumeFrameStore.buildFrameKey(arguments)
                        val directory = store.directory
                        val frameFile = ResumeFrameStore.atomicFileFor(directory, key)
                        // Every method name other than write takes the read path.
                        if (call.method != "write") {
                            // Set equality ignores order but rejects any extra or missing key.
                            if (arguments.keys != setOf("owner_id", "profile_id", "content_id", "content_type", "session_nonce")) {
                                throw IllegalArgumentException("Failed requirement.".toString())
                            }
                            // Stored frames are between 29 and 225280 bytes.
                            val encryptedBytes = frameFile.openRead().use { stream ->
                                val fileSize = stream.channel.size()
                                // The size is checked on the channel before reading, so an
                                // oversized file is rejected without loading it, then checked
                                // again on the bytes actually read.
                                require(fileSize in 29..225280) { "Failed requirement." }
                                stream.readBytes()
                            }
                            require(encryptedBytes.size in 29..225280) { "Failed requirement." }
                            // The read and write branches pass the same derived key and
                            // getOrCreateKey value, which is what lets a stored frame be read
                            // back.
                            val decryptedBytes = AppUtils.decryptAesGcm(encryptedBytes, key, ResumeFrameStore.getOrCreateKey())
                            val json = JSONObject(String(decryptedBytes, Charsets.UTF_8))
                            val frame = LinkedHashMap<String, Any?>()
                            // JSONObject.get throws when a field is absent, so a frame missing any
                            // of these six fields fails the whole read.
                            for (key in listOf("version", "encoding", "position_ms", "duration_ms", "width", "height")) {
                                frame[key] = json.get(key)
                            }
                            val encodedFrameBytes = json.getString("bytes")
                            // NO_WRAP matches the encoding used by the write branch.
                            frame["bytes"] = Base64.decode(encodedFrameBytes, Base64.NO_WRAP)
                            val storedFrame = ResumeFrameStore.parseFrameMap(frame)
                            // The nonce is checked again after the file and crypto work, so no
                            // frame is returned if isNonceValid now fails.
                            if (!ResumeFrameStore.isNonceValid(store, requestNonce)) {
                                throw IllegalStateException("Check failed.".toString())
                            }
                            storedFrame
                        } else {
                            if (arguments.keys != setOf("owner_id", "profile_id", "content_id", "content_type", "session_nonce", "frame")) {
                                throw IllegalArgumentException("Failed requirement.".toString())
                            }
                            // Every entry except bytes goes into the JSON unchanged; bytes is
                            // added separately as NO_WRAP Base64, the form the read branch
                            // decodes.
                            val frameValues = ResumeFrameStore.parseFrameMap(arguments["frame"])
                            val frameMetadata = LinkedHashMap<String, Any?>()
                            for (entry in frameValues.entries) {
                                if (entry.key != "bytes") {
                                    frameMetadata[entry.key] = entry.value
                                }
                            }
                            val frameJson = JSONObject(frameMetadata)
                            frameJson.put("bytes", Base64.encodeToString(frameValues["bytes"] as ByteArray, Base64.NO_WRAP))
                            val frameContent = frameJson.toString().toByteArray(Charsets.UTF_8)
                            val encryptedFrame = AppUtils.encryptAesGcm(frameContent, key, ResumeFrameStore.getOrCreateKey())
                            // This is the same upper bound the read branch enforces, so a frame
                            // that is written can pass that check later.
                            require(encryptedFrame.size <= 225280) { "Failed requirement." }
                            if (!ResumeFrameStore.isNonceValid(store, requestNonce)) {
                                throw IllegalStateException("Check failed.".toString())
                            }
                            // AtomicFile writes to a separate file and replaces the old frame only
                            // on finishWrite, so the nonce check between write and finish can
                            // still abandon the update and keep the previous frame.
                            val output = frameFile.startWrite()
                            try {
                                output.write(encryptedFrame)
                                if (!ResumeFrameStore.isNonceValid(store, requestNonce)) {
                                    throw IllegalStateException("Check failed.".toString())
                                }
                                frameFile.finishWrite(output)
                            } catch (exception: Exception) {
                                // failWrite discards the partial data, and the rethrow lets
                                // runCatching turn the failure into a null response.
                                frameFile.failWrite(output)
                                throw exception
                            }
                            // listFiles returns null when the directory cannot be listed, which is
                            // treated as having no files.
                            val files = directory.listFiles()
                            val cachedFiles = if (files != null) {
                                val activeFiles = ArrayList<File>()
                                for (file in files) {
                                    val fileName = file.name
                                    // Only file names of this form count toward the limit; other
                                    // files in the directory are neither counted nor deleted.
                                    val matcher = Pattern.compile("[0-9]+_[0-9]+_(movie|episode)_[0-9]+\\.sealed").matcher(fileName)
                                    if (matcher.matches()) {
                                        activeFiles.add(file)
                                    }
                                }
                                activeFiles.sortedWith(OrderComparator(6))
                            } else {
                                emptyList()
                            }
                            // Only the first 12 sorted frames are kept; the rest are deleted.
                            val overflow = if (cachedFiles.size - 12 <= 0) {
                                emptyList()
                            } else {
                                if (cachedFiles.size - 12 == 1) {
                                    listOf(cachedFiles.last())
                                } else {
                                    // retainedFiles holds the entries from index 12 to the end,
                                    // which are the files deleted below.
                                    val retainedFiles = ArrayList<File>(cachedFiles.size - 12)
                                    // RandomAccess lists are walked by index and other lists by a
                                    // list iterator; both give the same elements in the same
                                    // order.
                                    if (cachedFiles is RandomAccess) {
                                        var index = 12
                                        val lastIndex = cachedFiles.size - 1
                                        if (index <= lastIndex) {
                                            while (true) {
                                                retainedFiles.add(cachedFiles[index])
                                                if (index == lastIndex) break
                                                index++
                                            }
                                        }
                                    } else {
                                        val iterator = cachedFiles.listIterator(12)
                                        while (iterator.hasNext()) {
                                            retainedFiles.add(iterator.next())
                                        }
                                    }
                                    retainedFiles
                                }
                            }
                            val overflowIterator = overflow.iterator()
                            while (overflowIterator.hasNext()) {
                                val overflowFile = overflowIterator.next()
                                // The nonce is checked before each deletion, so an invalidated
                                // session stops the cleanup partway, after the new frame has
                                // already been written.
                                if (!ResumeFrameStore.isNonceValid(store, requestNonce)) {
                                    throw IllegalStateException("Check failed.".toString())
                                }
                                // A file whose canonical path differs from its absolute path, as
                                // with a symbolic link, stops the cleanup with an exception
                                // instead of being deleted.
                                if (overflowFile.canonicalFile != overflowFile.absoluteFile) {
                                    throw IllegalStateException("Check failed.".toString())
                                }
                                // AtomicFile.delete also removes any leftover backup of the file.
                                AtomicFile(overflowFile).delete()
                            }
                            // A successful write answers null, the same value a failure yields.
                            null
                        }
                    } else {
                        throw IllegalStateException("Check failed.".toString())
                    }
                }.getOrNull()
                // Posting to the main looper hands the result and response to DispatchTask on the
                // main thread, where Flutter expects channel replies.
                Handler(Looper.getMainLooper()).post(DispatchTask(result, store, response as Map<String, Any?>?, 8))
            }
        }
    }
}
