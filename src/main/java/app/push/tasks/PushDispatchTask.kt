/*
 * Runs one of many small deferred jobs as a Runnable. The integer kind picks the job, and each
 * branch casts target and argument to the types that job expects. Each branch stands alone: it
 * reads its two inputs, acts on them, and reports through callbacks, futures, message ports or
 * system services, never through a return value. The push branches load consent state and identity
 * from encrypted preferences and queue or schedule work only after every check passes. The
 * web-view branches act only while the host is open and still shows its entry URL.
 */
package app.push.tasks

import actions.ActionCallback
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.StrictMode
import android.telephony.TelephonyManager
import android.webkit.PermissionRequest
import android.webkit.WebMessage
import app.adapters.Account
import app.adapters.MultiTypeAdapter
import app.adapters.RouteListener
import app.deeplink.DeepLinkResolver
import app.deeplink.DeepLinkRouter
import app.engine.EventRecord
import app.engine.ExtractorOutput
import app.push.InboxStore
import app.push.NativeDownloadBridge
import app.push.NativePushIdentity
import app.push.NativePushPreferences
import app.push.PushPermissionManager
import app.push.QueuedPush
import app.push.WebViewHost
import app.push.isNotificationAllowed
import app.push.scheduleJob
import app.replay.NetworkProbe
import app.replay.ReplayHost
import app.task.ReplaySession
import app.task.ReplayUpdate
import app.task.ValueTransform
import callbacks.CompletionCallback
import com.google.firebase.messaging.FirebaseMessaging
import com.welriza.welriza_app.NativePushRenewalJobService
import common.SetFactory
import components.AppComponents
import config.SessionConfig
import errors.ErrorLog
import events.EngineEvent
import futures.FutureStates
import holders.Holder
import io.sentry.CodecAdapter
import io.sentry.config.ConfigMatcher
import media.AudioReadyCallback
import media.ConnectivityWatcher
import media.LooperHandler
import media.ResultConsumer
import media.TelephonyCallbackAdapter
import media.ValueUpdate
import org.json.JSONObject
import app.prefs.EncryptedPrefs
import providers.LazyQueue
import providers.SingleProvider
import scheduling.Scheduler
import suppliers.ValueSupplier
import threads.FutureState
import threads.ThreadConfig
import values.ValueHolder
import java.util.ArrayDeque
import java.util.concurrent.Callable

/**
 * Nothing checks at construction that kind matches the types of target and argument; a mismatched
 * pair fails with ClassCastException only when run is called.
 */
class PushDispatchTask(val target: Any?, val kind: Int, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Only the route field of the payload reaches the listener.
            0 -> (target as RouteListener).onRoute((argument as PushPayload).route)
            1 -> (target as DeepLinkRouter).route(argument as Intent)
            2 -> {
                val target = target as FirebaseMessaging
                val argument = argument as CompletionCallback
                try {
                    // The call's result completes the callback; if the call throws an Exception,
                    // that exception is set on the callback's source instead, so exactly one
                    // outcome is delivered.
                    argument.setResult(target.a())
                } catch (e: Exception) {
                    argument.source.setException(e)
                }
            }
            3 -> {
                val target = target as DeepLinkResolver
                val argument = argument as CompletionCallback
                try {
                    // Same completion pattern as kind 2, using the resolver's result.
                    argument.setResult(target.resolve())
                } catch (e: Exception) {
                    argument.source.setException(e)
                }
            }
            4 -> (target as ResultConsumer).accept(argument)
            5 -> (target as ExtractorOutput).handleEvent(argument as EngineEvent)
            6 -> {
                val nativeDownloadBridge = target as NativeDownloadBridge
                val id = argument as Long
                // Any failure of the removal is discarded, so this kind never throws past run.
                runCatching {
                    nativeDownloadBridge.downloadManager().remove(id)
                }
            }
            7 -> {
                val permissionManager = target as PushPermissionManager
                val ticket = argument as Account
                runCatching {
                    val consentManager = permissionManager.consentManager
                    // This is a reference comparison: the ticket is cleared only if it is still
                    // this exact Account instance, so a ticket that was replaced in the meantime
                    // is left in place.
                    if (consentManager.ticket as Account? === ticket) {
                        consentManager.clearTicket()
                    }
                }
            }
            8 -> {
                val context = target as Context
                @Suppress("UNCHECKED_CAST")
                val message = argument as Map<String, Any?>
                try {
                    // Consent state comes from its own encrypted store; if no state is saved,
                    // nothing is queued.
                    val state = CodecAdapter(
                        EncryptedPrefs(
                            context, "encrypted_push_consent", "welriza.push-consent.v1",
                            SetFactory.singletonSet("state"), 512
                        )
                    ).loadState()
                    if (state != null) {
                        val prefs = EncryptedPrefs(context)
                        val nonce = prefs.read("nonce")
                        // An identity needs both a nonce and cookies; if either is missing it
                        // stays null and the push is dropped.
                        val identity = if (nonce != null) {
                            prefs.read("cookies")?.let { NativePushIdentity(nonce, 1, it) }
                        } else {
                            null
                        }
                        if (identity != null) {
                            val id: Long? = state.ownerId
                            // The push is queued only when the state has an owner id,
                            // notifications are allowed, and the message's binding equals the
                            // stored binding; a message with any other binding is skipped.
                            if (id != null && isNotificationAllowed(context) &&
                                state.binding == message["binding"]
                            ) {
                                val nowMillis = System.currentTimeMillis()
                                // The same timestamp goes to both the entry and tryAddRecord.
                                val push = QueuedPush(id, identity.proof, nowMillis, 0, message)
                                // The inbox has its own encrypted store, created with a size
                                // argument of 131072 against 512 for the consent store.
                                val inbox = InboxStore(
                                    EncryptedPrefs(
                                        context, "encrypted_push_inbox", "welriza.push-inbox.v1",
                                        SetFactory.singletonSet("inbox"), 131072
                                    )
                                )
                                // The job is scheduled only when tryAddRecord reports the push was
                                // stored.
                                if (inbox.tryAddRecord(push, state, identity, nowMillis)) {
                                    scheduleJob(context)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Ignore malformed native push payloads.
                }
            }
            9 -> {
                val context = target as Context
                val channelName = argument as String
                // All failures are swallowed; state and identity may be null and are passed to
                // renewWith as they are.
                runCatching {
                    val state = CodecAdapter(
                        EncryptedPrefs(
                            context, "encrypted_push_consent", "welriza.push-consent.v1",
                            SetFactory.singletonSet("state"), 512
                        )
                    ).loadState()
                    val prefs = EncryptedPrefs(context)
                    val nonce = prefs.read("nonce")
                    val identity = if (nonce != null) {
                        prefs.read("cookies")?.let { NativePushIdentity(nonce, 1, it) }
                    } else {
                        null
                    }
                    // Renewal records live in a third encrypted store, wrapped in an adapter
                    // created with 6.
                    val renewalStore = MultiTypeAdapter(
                        6,
                        EncryptedPrefs(
                            context, "encrypted_push_renewal", "welriza.push-renewal.v1",
                            SetFactory.singletonSet("renewal"), 16384
                        )
                    )
                    // Order matters: renewWith runs only if notifications are allowed. A null state
                    // passes the last check because null != NONE.
                    if (
                        isNotificationAllowed(context) &&
                        renewalStore.renewWith(channelName, state, identity, System.currentTimeMillis()) &&
                        state?.preferences != NativePushPreferences.NONE
                    ) {
                        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                        // If a job with this id is already pending, no second one is queued. The
                        // id differs from 24728, which FlutterAction cancels.
                        if (jobScheduler.getPendingJob(24729) == null) {
                            // The job needs any network, is persisted across reboots, and retries
                            // with exponential backoff that starts at 30 seconds.
                            val jobInfo = JobInfo.Builder(24729, ComponentName(context, NativePushRenewalJobService::class.java))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setPersisted(true)
                                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                                .build()
                            jobScheduler.schedule(jobInfo)
                        }
                    }
                }
            }
            10 -> {
                val party = target as WebViewHost
                val rawMessage = argument as String
                // Messages are handled only while the host is open and its web view still shows
                // the entry URL; anything else is dropped without a reply.
                if (!party.isClosed && party.webView.url == party.entryUrl) {
                    try {
                        val message = JSONObject(rawMessage)
                        val event = message.optString("event")
                        // A message must carry both version 1 and the expected type string; any
                        // other message returns early.
                        if (
                            message.optInt("version") != 1 ||
                            message.optString("type") != "welriza:site-party"
                        ) {
                            return
                        }
                        // The first boot message without a channel delivers the stored initial
                        // JSON once. isReady is set and initialJson cleared before posting, so a
                        // repeated boot falls to the return. If initialJson is already null, the
                        // boot is ignored and the host is not marked ready.
                        if (event == "boot" && !party.isReady && message.optString("channel") == "") {
                            val payload = party.initialJson
                            if (payload != null) {
                                party.isReady = true
                                party.initialJson = null
                                party.messagePort?.postMessage(WebMessage(payload))
                            }
                            return
                        }
                        // Other events are forwarded only when their channel matches the host's
                        // and the event is one of the five listed names; a ready event on another
                        // channel is ignored.
                        if (
                            message.optString("channel") == party.channelName &&
                            SetFactory.setOfAll(arrayOf("ready", "error", "expired", "subscribe", "close")).contains(event)
                        ) {
                            party.sendEvent(event)
                        }
                    } catch (e: Exception) {
                        // Ignore malformed site-party channel messages.
                    }
                }
            }
            11 -> {
                val party = target as WebViewHost
                @Suppress("UNCHECKED_CAST")
                val appearance = argument as LinkedHashMap<Any?, Any?>
                // This uses the same open-and-on-entry-URL guard as kind 10. The appearance map is
                // nested as a JSON object inside a theme message tagged with the host's channel.
                if (!party.isClosed && party.webView.url == party.entryUrl) {
                    party.messagePort?.postMessage(
                        WebMessage(
                            JSONObject()
                                .put("type", "welriza:site-party-theme")
                                .put("channel", party.channelName)
                                .put("appearance", JSONObject(appearance))
                                .toString()
                        )
                    )
                }
            }
            12 -> {
                val party = target as WebViewHost
                val request = argument as PermissionRequest
                // The request is denied at once unless the host is open, visible and on its entry
                // URL.
                if (party.isClosed || !party.isVisible || party.webView.url != party.entryUrl) {
                    request.deny()
                    return
                }
                val origin = request.origin.toString()
                val resources = request.resources
                // Only a resource matched for this origin is accepted; a request with no match, or
                // the request already pending, is denied.
                val webResource = ConfigMatcher.matchPermission(origin, resources.toList())
                if (webResource == null || party.pendingPermission === request) {
                    request.deny()
                    return
                }
                val requestQueue = party.requestQueue
                @Suppress("UNCHECKED_CAST")
                val queue = requestQueue.target as ArrayDeque<PermissionRequest>
                // The queue holds at most 4 requests: with 4 already queued, the new request is
                // denied.
                if (queue.size >= 4) {
                    request.deny()
                    return
                }
                // An empty queue takes the request directly and starts processing. Otherwise a
                // request already in the queue, compared by reference, is denied before anything
                // is appended.
                if (queue.isEmpty()) {
                    queue.addLast(request)
                    party.processNextPermission()
                    return
                }
                for (item in queue) {
                    if (item === request) {
                        request.deny()
                        return
                    }
                }
                // processNextPermission is called after every append, even while earlier requests
                // are still waiting.
                queue.addLast(request)
                party.processNextPermission()
            }
            13 -> {
                val singleProvider = target as SingleProvider
                val newProvider = argument as ValueSupplier
                // Once a delegate has been set, any later call throws here.
                if (singleProvider.delegate !== SingleProvider.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Inside the lock, the stored handler is swapped for null and the delegate is set
                // in the same step.
                val finalizer = synchronized(singleProvider) {
                    val current = singleProvider.handler
                    singleProvider.handler = null
                    singleProvider.delegate = newProvider
                    current
                }
                // The saved handler, if one is registered, is handed the provider outside the lock.
                finalizer?.handle(newProvider)
            }
            14 -> {
                val lazyQueue = target as LazyQueue
                val collection = argument as ValueSupplier
                // Until values exists, suppliers are kept unevaluated in pending; after that, get
                // is called at once and its result is added.
                synchronized(lazyQueue) {
                    val collection2 = lazyQueue.values
                    if (collection2 == null) {
                        lazyQueue.pending.add(collection)
                    } else {
                        collection2.add(collection.get())
                    }
                }
            }
            15 -> {
                val components = target as AppComponents
                val config = argument as SessionConfig
                val scheduler = components.scheduler as Scheduler
                // The config is posted to the scheduler's queue rather than applied here.
                scheduler.queue.post(config)
            }
            16 -> {
                val host = target as ReplayHost
                val config = argument as SessionConfig
                val holder = host.holder
                val provider = holder.provider
                // The config is stored on the provider first and then sent as a ReplayUpdate with
                // event code 25.
                provider.config = config
                provider.events.send(25, ReplayUpdate(config))
            }
            17 -> {
                val host = target as ReplayHost
                val session = argument as ReplaySession
                // The empty synchronized block only acquires and releases the session's monitor,
                // so it waits for any thread holding that monitor before continuing.
                synchronized(session) {}
                val holder = host.holder
                val session2 = holder.provider.session
                // An action is built from the dispatcher's current record and dispatched with code
                // 1020 and a callback that holds the passed session.
                val action = session2.createAction(session2.dispatcher.record as EventRecord)
                session2.dispatch(action, 1020, ActionCallback(action, 15, session))
            }
            18 -> {
                val threadConfig = target as ThreadConfig
                val runnable = argument as Runnable
                // The priority and, when present, the StrictMode policy are applied to the current
                // thread before the wrapped runnable runs; they stay in effect on that thread
                // afterwards.
                android.os.Process.setThreadPriority(threadConfig.priority)
                threadConfig.policy?.let { StrictMode.setThreadPolicy(it) }
                runnable.run()
            }
            19 -> {
                val callable = target as Callable<*>
                val future = argument as Account
                try {
                    val result = callable.call()
                    val state = future.state as FutureState
                    // A null result is replaced by the NULL marker so it can be told apart from
                    // the unset state. The value is stored only if the state is still null, and
                    // only the caller that stores it completes the state.
                    val value = result ?: FutureStates.NULL
                    if (FutureStates.atomicHelper.compareAndSetValue(state, null, value)) {
                        FutureStates.complete(state)
                    }
                } catch (e: Exception) {
                    // Any Exception from the call or the completion goes to setException instead.
                    future.setException(e)
                }
            }
            20 -> (target as Holder).setTypeface(argument as Typeface)
            21 -> {
                val context = target as Context
                val callback = argument as AudioReadyCallback
                // The audio manager is stored in a static field before the callback fires, so
                // onReady runs after it is set, possibly to null.
                ErrorLog.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                callback.onReady()
            }
            22 -> {
                val holder = target as ValueHolder
                val transformation = argument as ValueTransform
                // The transformed value replaces the old one first. The update is posted only
                // while the handler's looper thread is alive, so with a dead looper the value
                // still changes but no update is posted.
                val newValue = transformation.apply(holder.value)
                holder.value = newValue
                val valueContainer = ValueUpdate(holder, newValue, 1)
                val looperHandler = holder.handler as LooperHandler
                if (looperHandler.handler.looper.thread.isAlive) {
                    looperHandler.post(valueContainer)
                }
            }
            23 -> {
                val watcher = target as ConnectivityWatcher
                val ctx = argument as Context
                val filter = IntentFilter()
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // Registers a NetworkProbe, created with 3 and the watcher, for
                // connectivity-change broadcasts.
                ctx.registerReceiver(NetworkProbe(3, watcher), filter)
            }
            else -> {
                val probe = target as NetworkProbe
                val ctx = argument as Context
                val watcher = probe.watcher as ConnectivityWatcher
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                // Maps the active network's type and subtype to the watcher's network category.
                val type = run {
                    // No connectivity manager, or a SecurityException while reading active network
                    // info, yields 0.
                    if (cm == null) {
                        return@run 0
                    }
                    val info = try {
                        cm.activeNetworkInfo
                    } catch (e: SecurityException) {
                        return@run 0
                    }
                    // A missing or disconnected network yields 1.
                    if (info == null || !info.isConnected) {
                        return@run 1
                    }
                    when (info.type) {
                        // Types 0, 4 and 5 are split by subtype. For example, subtype 13 gives 5,
                        // subtype 20 gives 9 from Android Q onward and 0 before it, and any
                        // unlisted subtype gives 6.
                        0, 4, 5 -> when (info.subtype) {
                            1, 2 -> 3
                            3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                            13 -> 5
                            18 -> 2
                            20 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 9 else 0
                            else -> 6
                        }
                        // Among the other types, 1 gives 2, 6 gives 5, 9 gives 7, and any
                        // remaining type gives 8.
                        1 -> 2
                        6 -> 5
                        9 -> 7
                        else -> 8
                    }
                }
                // From Android S, category 5 is not reported here directly. A telephony callback
                // is registered and immediately unregistered, and only a RuntimeException from
                // that sequence makes this branch report 5.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == 5) {
                    try {
                        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        val callback = TelephonyCallbackAdapter(watcher)
                        tm.registerTelephonyCallback(watcher.executor, callback)
                        tm.unregisterTelephonyCallback(callback)
                    } catch (e: RuntimeException) {
                        watcher.report(5)
                    }
                } else {
                    watcher.report(type)
                }
            }
        }
    }
}
