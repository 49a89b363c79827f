/*
 * Coordinates engine-side work (key dispatch, media extraction, per-activity layout state and
 * notification requests with a timeout) through one class whose three untyped fields are reused.
 * Each method casts handlers, pending and target to the type it needs, so an instance only works
 * for methods whose expected types were stored there first. The singleton from getInstance stores
 * a config, a scheduler holder and an executor. Key events flow from handleKeyEvent to
 * dispatchKeyEvent2 and back through the root view. The pending set lets handleKeyEvent recognise
 * its own redispatched events.
 */
package app.engine

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Selection
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import app.adapters.Account
import app.push.EnrollmentCallback
import app.push.NotificationCheckTask
import app.replay.ReplayTask
import app.datasource.DataSource
import app.scheduling.SchedulerHolder
import app.tasks.CancelListener
import app.tasks.CancelSignal
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.editing.InputConnectionAdaptor
import io.flutter.plugin.editing.TextInputPlugin
import io.sentry.c0_2
import io.sentry.android.core.o0_2
import app.naming.ExtractorNamer
import java.io.EOFException
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import app.collect.BatchSnapshot
import app.collect.Iterables
import app.collect.ListBuilder
import app.requests.PendingRequests
import app.window.WindowLayout
import app.listeners.ActivityListener
import app.listeners.ListenerRegistry
import app.keyboard.KeyEventTarget
import app.keyboard.KeyEventView
import app.keyboard.KeyHandler
import app.keyboard.KeyResponder
import app.extraction.ExtractionState
import app.extraction.Extractor
import app.extraction.ExtractorFactory
import app.config.EngineConfig
import util.Assertions as Checks
import app.text.Joiner
import kotlin.jvm.internal.Ref

class EngineCoordinator : CancelListener {

    /**
     * Read as an EngineConfig, Array<KeyHandler>, ExtractorFactory, Account or PendingRequests,
     * depending on which method runs.
     */
    @JvmField
    var handlers: Any? = null
    /**
     * Read as a SchedulerHolder, HashSet of redispatched KeyEvents, chosen Extractor,
     * ReentrantLock or request key, depending on the method.
     */
    @JvmField
    var pending: Any? = null
    /**
     * Read as an executor, ExtractionState, KeyEventTarget, WeakHashMap or ScheduledFuture,
     * depending on the method.
     */
    @JvmField
    var target: Any? = null

    companion object {
        @JvmField
        var instance: EngineCoordinator? = null

        /**
         * Builds the shared instance lazily on first call and returns the same object afterwards.
         */
        @JvmStatic
        fun getInstance(): EngineCoordinator? {
            if (instance == null) {
                val schedulerHolder = SchedulerHolder()

                // Thread factory for the shared executor
                val priorityThreadFactory = c0_2(3)
                priorityThreadFactory.b = 0
                val executorService = Executors.newCachedThreadPool(priorityThreadFactory)

                // Create the engine
                val flutterJNI = FlutterJNI()
                // Sets up a disabled, non-verbose config that shares the cached thread pool and
                // the new FlutterJNI.
                val engineConfig = EngineConfig().also { config ->
                    config.enabled = false
                    config.verbose = false
                    config.jni = flutterJNI
                    config.executor = executorService
                }

                instance = EngineCoordinator().also { coordinator -> coordinator.handlers = engineConfig }
                instance?.let { it.pending = schedulerHolder }
                // The same executor serves as both the config's executor and the target used by
                // requestNotificationWithTimeout.
                instance?.let { it.target = executorService }
            }
            return instance
        }

        /**
         * Delivers a result at most once. The timeout task and the worker share ab, so whichever
         * calls first wins and later calls do nothing.
         */
        @JvmStatic
        fun runOnce(
            ab: AtomicBoolean,
            handler: Handler,
            ref: Ref.ObjectRef<Runnable?>,
            function: Function2<String?, String?, Unit>,
            str1: String?, str2: String?,
        ) {
            if (ab.compareAndSet(false, true)) {
                val deadline: Runnable? = ref.element
                // The timeout runnable must be stored in ref before any caller can get here.
                // Otherwise it cannot be removed from the handler.
                if (deadline == null) {
                    throw UninitializedPropertyAccessException("lateinit property deadline has not been initialized")
                } else {
                    handler.removeCallbacks(deadline)
                }
                // Any exception the callback throws is swallowed, so a failing callback cannot
                // escape into the handler or the worker thread.
                runCatching {
                    function.invoke(str1, str2)
                }
            }
        }
    }

    override fun onCancel(signal: CancelSignal?) {

        val pendingRequests: PendingRequests = this.handlers as PendingRequests
        val key: String = this.pending as String
        val future: ScheduledFuture<*> = this.target as ScheduledFuture<*>
        // The requests map is locked so the removal cannot race with other code that synchronizes
        // on the same map.
        synchronized(pendingRequests.requests) {
            pendingRequests.requests.remove(key)
        }
        // Passing false lets a task that is already running finish; only a task that has not
        // started yet is stopped.
        future.cancel(false)
    }

    /**
     * Returns -1 until extractMedia has stored an ExtractionState in target.
     */
    fun getPosition(): Long {
        val state = target as ExtractionState?
        return state?.position ?: -1L
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        val deque: Array<KeyHandler> = handlers as Array<KeyHandler>
        val hashSet: HashSet<KeyEvent> = pending as HashSet<KeyEvent>

        // An event found here was redispatched by dispatchKeyEvent2. It is removed and reported
        // unhandled so the framework goes on with its normal handling instead of looping.
        var l: Boolean = hashSet.remove(event)
        if (l) {
            return false
        }

        // Every registered handler gets the event with its own responder. The method then reports
        // the event as handled, whatever the handlers decide later.
        if (deque.size > 0) {
            val f: KeyResponder = KeyResponder(this, event)
            val length: Int = deque.size
            for (i: Int in 0 until length) {
                deque[i].onKeyEvent(event, o0_2(f))
            }
            return true
        }

        // With no handlers the event goes straight to text input or is redispatched.
        dispatchKeyEvent2(event = event)

        return true
    }

    fun extractMedia(
        dataSource: DataSource,
        uri: Uri,
        headers: Map<String, List<String>>,
        startPosition: Long,
        endPosition: Long,
        output: ExtractorOutput,
    ) {
        // A fresh state replaces target on every call, even when an extractor was already chosen
        // earlier.
        val state = ExtractionState(dataSource, startPosition, endPosition)
        target = state
        // Once an extractor has been chosen, later calls only update the state and skip sniffing
        // and initialization.
        if ((pending as Extractor?) != null) return

        val extractorFactory = handlers as ExtractorFactory
        val extractors = extractorFactory.createExtractors(uri, headers)
        val length = extractors.size
        Iterables.checkNonnegative(length, "expectedSize")
        val listBuilder = ListBuilder(length)

        // A single candidate is taken without sniffing.
        if (extractors.size == 1) {
            pending = extractors[0]
        } else {
            val limit = extractors.size
            // Candidates are tried in order, and the first whose sniff returns true wins. For
            // example, if the second of three accepts, the first's sniff failures are collected
            // and the third is never tried.
            for (elementCount in 0 until limit) {
                val extractor = extractors[elementCount]
                try {
                    // An EOFException thrown while sniffing counts as no match, and the loop moves
                    // on to the next extractor.
                    if (extractor.sniff(state)) {
                        pending = extractor
                        break
                    }
                    listBuilder.add(extractor.sniffFailures())
                } catch (e: EOFException) {
                    // no-op
                } finally {
                    // A rejected sniff must not have advanced the read position. The finally block
                    // runs even after the break.
                    Checks.checkState(this.pending != null || state.position == startPosition)
                    // Resets the peek offset so that each extractor sniffs from the same start.
                    state.peekPosition = 0
                }
            }
            // No extractor accepted the stream, so the error names every candidate, joined by ",
            // ".
            if (pending == null) {
                val joiner = Joiner(", ", 1)
                val iterator = Iterables.transform(BatchSnapshot.copyOf(extractors), ExtractorNamer(8)).iterator()
                val builder = StringBuilder()
                joiner.appendTo(builder, iterator)
                val message = "None of the available extractors (" + builder.toString() + ") could read the stream."
                val sniffFailures = listBuilder.build()
                val exception = ExtractionException(message, null, false, 1)
                BatchSnapshot.copyOfList(sniffFailures)
                throw exception
            }
        }
        (pending as Extractor).initialize(output)
    }

    /**
     * Does nothing when target holds no view. Otherwise it tries text input first and redispatches
     * through the root view what text input does not take.
     */
    fun dispatchKeyEvent2(event: KeyEvent) {
        val hashSet2 = pending as HashSet<KeyEvent>

        val keyEventView = target as KeyEventTarget?

        if (keyEventView != null) {
            val textInputPlugin: TextInputPlugin =
                (keyEventView as KeyEventView).textInputPlugin
            var l = false
            // If the plugin is not accepting text or has no connection, l stays false and the
            // event is redispatched.
            if (textInputPlugin.b.isAcceptingText) {
                val inputConnection: InputConnection? = textInputPlugin.j
                if (inputConnection != null) {
                    // Other connection types report their own result from sendKeyEvent.
                    l = if (inputConnection is InputConnectionAdaptor) {
                        val inputConnectionAdaptor: InputConnectionAdaptor = inputConnection
                        val editable = inputConnectionAdaptor.d

                        // Only ACTION_DOWN is handled here; key-up events are always left
                        // unhandled.
                        if (event.getAction() == 0) {
                            // Keycodes 21, 22, 19 and 20 are the left, right, up and down DPAD
                            // keys. Each passes its direction flag and the shift state to the
                            // adaptor.
                            if (event.getKeyCode() == 21) {
                                inputConnectionAdaptor.d(
                                    true,
                                    event.isShiftPressed
                                )
                            } else if (event.getKeyCode() == 22) {
                                inputConnectionAdaptor.d(
                                    false,
                                    event.isShiftPressed
                                )
                            } else if (event.getKeyCode() == 19) {
                                inputConnectionAdaptor.e(
                                    true,
                                    event.isShiftPressed
                                )
                            } else if (event.getKeyCode() == 20) {
                                inputConnectionAdaptor.e(
                                    false,
                                    event.isShiftPressed
                                )
                            } else {
                                val editorInfo = inputConnectionAdaptor.e
                                // Enter (66) or numpad Enter (160) in a single-line field runs the
                                // IME action masked by 255. In a multi-line field it falls through
                                // and is inserted as a character.
                                if ((event.getKeyCode() == 66 || event.getKeyCode() == 160) && (editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                                    inputConnectionAdaptor.performEditorAction(
                                        editorInfo.imeOptions and 255
                                    )
                                    true
                                } else {
                                    val min = Selection.getSelectionStart(editable)
                                    val max = Selection.getSelectionEnd(editable)
                                    val unicodeChar = event.getUnicodeChar()
                                    // A missing selection, or a key with no Unicode character, is
                                    // left unhandled.
                                    if (min < 0 || max < 0 || unicodeChar == 0) {
                                        false
                                    } else {
                                        // The order is normalised because the selection anchor may
                                        // come after the cursor.
                                        val selStart = Math.min(min, max)
                                        val selEnd = Math.max(min, max)

                                        // The batch makes the delete and insert reach the listener
                                        // as one edit.
                                        inputConnectionAdaptor.beginBatchEdit()
                                        if (selStart != selEnd) {
                                            editable.delete(selStart, selEnd)
                                        }
                                        editable.insert(selStart, unicodeChar.toChar().toString())
                                        // Puts the cursor right after the inserted character. For
                                        // example, replacing selection 2..5 with "a" leaves the
                                        // cursor at 3.
                                        inputConnectionAdaptor.setSelection(selStart + 1, selStart + 1)
                                        inputConnectionAdaptor.endBatchEdit()
                                        true
                                    }
                                }
                            }
                        } else {
                            false
                        }
                    } else {
                        inputConnection.sendKeyEvent(event)
                    }
                }
            }

            // not handled by inputConnection
            if (!l) {
                // Marks the event so that handleKeyEvent recognises it when the root view sends it
                // back.
                hashSet2.add(event)
                val rootView = (keyEventView as KeyEventView).rootView
                rootView.dispatchKeyEvent(event)

                // Still pending: something consumed the event before it came back here
                if (hashSet2.remove(event)) {
                    Log.w(
                        "KeyboardManager",
                        "A redispatched key event was consumed before reaching KeyboardManager"
                    )
                }
            }
        }
    }

    /**
     * The layout is stored per activity under the lock. Listeners are notified only when the
     * stored value actually changes.
     */
    fun setActivityState(activity: Activity, layout: WindowLayout) {
        val weakHashMap: WeakHashMap<Activity, WindowLayout> = target as WeakHashMap<Activity, WindowLayout>
        val reentrantLock: ReentrantLock = pending as ReentrantLock
        reentrantLock.lock()
        try {
            // An equal layout is a no-op, so listeners never see duplicates.
            if (layout == weakHashMap[activity]) return
            weakHashMap.put(activity, layout)
        } finally {
            reentrantLock.unlock()
        }

        val account = handlers as Account

        val list = (account.listenerRegistry as ListenerRegistry).listeners as CopyOnWriteArrayList<ActivityListener>
        // Runs after the lock is released, so consumers cannot block other callers. The
        // copy-on-write list keeps iteration stable if listeners are added or removed meanwhile.
        for (listener in list) {
            if (listener.activity != activity) continue

            listener.lastLayout = layout
            listener.consumer.accept(layout)
        }
    }

    /**
     * Races a background check against a 25-second timeout on the main looper. The shared flag
     * ensures the callback gets one result.
     */
    fun requestNotificationWithTimeout(account: Account, callback: EnrollmentCallback) {

        // Track request state
        val ab: AtomicBoolean = AtomicBoolean(false)
        val runnable: Ref.ObjectRef<Runnable?>

        // Create the handler and timeout
        val handler: Handler = Handler(Looper.getMainLooper())
        // The holder lets runOnce remove the timeout once it exists.
        runnable = Ref.ObjectRef()
        val v: Runnable = ReplayTask(handler, ab, runnable, this, callback)
        runnable.element = v
        // postDelayed returns false when the main looper cannot accept the message, and the
        // request then fails as unavailable.
        if (handler.postDelayed(v, 25000L)) {
            try {
                (this.target as Executor).execute(
                    NotificationCheckTask(this, account, ab, handler, runnable, callback)
                )
            } catch (e: RejectedExecutionException) {
                // A saturated or shut-down executor rejects the task, so the request fails as busy
                // and the pending timeout is removed.
                runOnce(ab, handler, runnable, callback, null, "notification_busy")
            }
        } else {
            runOnce(ab, handler, runnable, callback, null, "notification_unavailable")
        }
    }
}
