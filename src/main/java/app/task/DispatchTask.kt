/*
 * Runs one of ten deferred actions chosen by kind, and each branch casts target, payload and
 * callback to the types it expects, so arguments that do not match the kind make a cast throw. The
 * branches refresh a period tracker, pass an event to a registered transport backend, forward
 * attachment bytes to NativeScope, update a replay overlay drawable, run an intent handler with
 * guaranteed completion, answer push-consent method calls, run the push inbox and push renewal
 * jobs, reply to a method channel, and finish a view transition. Branches share no state; each
 * reads and writes only the objects it was given.
 */
package app.task

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.adapters.MultiTypeAdapter
import app.backend.TransportBackend
import app.binding.EventScheduler
import app.binding.ScheduleJob
import app.collect.FrozenList
import app.collect.ListBuilder
import app.completion.CompletionCallback
import app.deeplink.IntentHandler
import app.engine.BindingState
import app.engine.TransportEvent
import app.engine.TransportRequest
import app.media.PeriodId
import app.player.PeriodInfo
import app.push.EnrollmentCallback
import app.push.InboxStore
import app.push.JobSession
import app.push.NativePushIdentity
import app.push.executor
import app.push.isNotificationAllowed
import app.push.PushJobRunnable
import app.push.PushPermissionManager
import app.push.PushRenewalTask
import app.push.ResultCallback
import app.push.ResumeFrameStore
import app.schedule.ScheduleSettings
import app.prefs.EncryptedPrefs
import app.store.SerialExecutor
import app.support.SetFactory
import app.transition.TransitionHolder
import app.transition.TransitionRunner
import com.welriza.welriza_app.NativePushJobService
import com.welriza.welriza_app.NativePushRenewalJobService
import io.flutter.plugin.common.MethodCall
import io.sentry.ndk.NativeScope
import java.util.concurrent.RejectedExecutionException

/**
 * Runnable shared by several small deferred actions; [kind] selects which one runs
 * and [target], [payload] and [callback] carry its inputs.
 */
class DispatchTask(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val callback: Any?,
    @JvmField val kind: Int
) : Runnable {
    /**
     * Builds a task for the transport branch: kind is fixed at 1, the event goes into callback,
     * and the settings argument is not passed on.
     */
    constructor(
        target: EventScheduler,
        request: TransportRequest,
        settings: ScheduleSettings?,
        callback: TransportEvent,
    ) : this(target, request, callback, 1)

    override fun run() {
        // Any kind outside 0 to 8 falls to the last branch, which ends a view transition.
        when (kind) {
            0 -> {
                val queue = target as PeriodQueue
                val builder = payload as ListBuilder
                val readingPeriod = callback as PeriodId?
                val analytics = queue.analytics
                // The list is built once, and that same list is frozen into tracker.entries and
                // also read for its first element.
                val periods = builder.build()
                val tracker = analytics.tracker
                val player = analytics.player
                tracker.entries = FrozenList.copyOf(periods)
                // With a non-empty list the first period becomes primary and readingPeriod is
                // required, so a null value throws from the !! assertion; an empty list leaves
                // primary and reading as they were.
                if (!periods.isEmpty()) {
                    tracker.primary = periods.get(0) as PeriodId
                    tracker.reading = readingPeriod!!
                }
                // current is looked up only while it is unset, so an existing value survives a
                // refresh even when entries change; the lookup uses the entries just stored.
                if (tracker.current == null) {
                    tracker.current = BindingState.findCurrent(
                        player,
                        tracker.entries as FrozenList<PeriodId>,
                        tracker.primary as PeriodId?,
                        tracker.period as PeriodInfo
                    )
                }
                // update runs in every case, after entries, primary and current are settled.
                tracker.update((player as d1.i0_2).timeline())
            }
            1 -> {
                val scheduler = target as EventScheduler
                val request = payload as TransportRequest
                val backendName = request.backendName
                val event = callback as TransportEvent
                val logger = EventScheduler.LOGGER
                try {
                    // An unregistered name only logs a warning, and the event goes no further.
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        // The error is built but not reported anywhere.
                        IllegalArgumentException(message)
                    } else {
                        // The backend decorates the event first; the decorated event, not the
                        // original, is wrapped in a ScheduleJob of kind 0 and run through the
                        // scheduler's guard.
                        val decorated = (backend as TransportBackend).decorate(event)
                        (scheduler.guard as SerialExecutor).runExclusive(
                            ScheduleJob(scheduler, request, decorated, 0)
                        )
                    }
                } catch (e: Exception) {
                    // Exceptions from lookup, decoration or the guard are logged with their
                    // message and not rethrown.
                    logger.warning("Error scheduling event " + e.message)
                }
            }
            // Forwards the byte array and the string unchanged; the casts allow either to be null.
            2 -> NativeScope.nativeAddAttachmentBytes(
                payload as ByteArray?,
                callback as String?
            )
            3 -> {
                val recorder = target as io.sentry.android.replay.screenshot.i_2
                val view = payload as View
                val maskData = callback
                val drawable = recorder.d
                // ViewOverlay.add sets the drawable's callback to the host view, so a non-null
                // callback means it is already in an overlay and is not added again.
                if (drawable.callback == null) {
                    view.overlay.add(drawable)
                }
                drawable.c = maskData
                drawable.invalidateSelf()
                // postInvalidate asks the view to redraw and, unlike invalidate, may be called off
                // the UI thread.
                view.postInvalidate()
            }
            4 -> {
                val handler = target as IntentHandler
                val intent = payload as Intent?
                val completion = callback as CompletionCallback
                try {
                    handler.handle(intent)
                } finally {
                    // complete(null) sits in finally, so the completion fires even when handle
                    // throws; that exception still leaves run afterwards.
                    completion.complete(null)
                }
            }
            5 -> {
                val manager = target as PushPermissionManager
                val result = payload as ResultCallback
                val call = callback as MethodCall
                try {
                    // A cancelled manager answers every call with deliver(null, true) before the
                    // method name is read.
                    if (manager.cancelled) {
                        result.deliver(null, true)
                        return
                    }
                    // Each listed method except token delivers once with false as the second
                    // argument; token's answer goes through EnrollmentCallback, and a method name
                    // not listed here returns with no delivery.
                    when (call.method) {
                        "cancel" -> {
                            manager.consentManager.cancel(call.arguments as Map<*, *>)
                            result.deliver(null, false)
                        }
                        "confirmPreferences" -> {
                            val state = manager.consentManager.confirmPreferences(call.arguments as Map<*, *>)
                            if (state != null) {
                                SetFactory.applyConsent(manager.appContext, state)
                            }
                            // The reply is true when confirmPreferences returned a state, which
                            // was then applied to the app context, and false when it returned
                            // null.
                            result.deliver(state != null, false)
                        }
                        "status" -> result.deliver(
                            mapOf(
                                "version" to 1,
                                "platform" to "android",
                                "permission" to manager.getPermissionStatus(),
                                "local_registration" to manager.consentManager.status(call.arguments as Map<*, *>)
                            ),
                            false
                        )
                        "pause" -> {
                            // Jobs are refreshed only when pause returned a value; that value,
                            // null or not, is the reply.
                            val paused = manager.consentManager.pause(call.arguments as Map<*, *>)
                            if (paused != null) {
                                SetFactory.refreshJobs(manager.appContext)
                            }
                            result.deliver(paused, false)
                        }
                        "token" -> {
                            // check throws IllegalStateException unless permission is granted, and
                            // the catch below turns that into deliver(null, true).
                            check(manager.getPermissionStatus() == "granted")
                            val request = manager.consentManager.token(call.arguments as Map<*, *>)
                            SetFactory.refreshJobs(manager.appContext)
                            // Jobs are refreshed before the notification request, and no result is
                            // delivered in this branch.
                            manager.jobScheduler.requestNotificationWithTimeout(request, EnrollmentCallback(result, manager, request))
                        }
                        "confirm" -> result.deliver(manager.consentManager.confirm(call.arguments as Map<*, *>), false)
                        "settings" -> result.deliver(manager.consentManager.settings(call.arguments as Map<*, *>), false)
                        "inspect" -> {
                            // require throws IllegalArgumentException if any arguments were sent,
                            // which ends in the error reply.
                            require(call.arguments == null)
                            val permission = manager.getPermissionStatus()
                            val state = manager.encryptedStore.loadState()
                            // Unlike status, this reads the stored consent state:
                            // local_registration is true only when its binding value is a string.
                            val registration: String? = state?.binding
                            result.deliver(
                                mapOf(
                                    "version" to 1,
                                    "platform" to "android",
                                    "permission" to permission,
                                    "local_registration" to (registration != null)
                                ),
                                false
                            )
                        }
                        else -> return
                    }
                } catch (e: Exception) {
                    // Exceptions from any method, including failed casts of call.arguments to Map,
                    // end in this error reply.
                    result.deliver(null, true)
                }
            }
            6 -> {
                val session = target as JobSession
                val context = payload as Context?
                val service = callback as NativePushJobService
                try {
                    // An inactive session returns without calling postJobResult.
                    if (session.running) {
                        // A null context throws from the !! assertion, and the last catch answers
                        // with postJobResult(session, false, false).
                        val prefs = EncryptedPrefs(context!!)
                        var identity: NativePushIdentity? = null
                        // An identity exists only when both nonce and cookies are stored; if
                        // either is missing, identity stays null and the job ends below without
                        // sending anything.
                        val nonce = prefs.read("nonce")
                        if (nonce != null) {
                            val cookies = prefs.read("cookies")
                            if (cookies != null) {
                                identity = NativePushIdentity(nonce, 1, cookies)
                            }
                        }
                        val consentPrefs = EncryptedPrefs(
                            context,
                            "encrypted_push_consent",
                            "welriza.push-consent.v1",
                            SetFactory.of("state"),
                            512
                        )
                        val state = io.sentry.CodecAdapter(consentPrefs).loadState()
                        val inboxPrefs = EncryptedPrefs(
                            context,
                            "encrypted_push_inbox",
                            "welriza.push-inbox.v1",
                            SetFactory.of("inbox"),
                            131072
                        )
                        val inbox = InboxStore(inboxPrefs)
                        // Expired records are pruned before the read, so the retry filter sees
                        // only what survived; the filter reads the clock again for each record.
                        inbox.pruneExpired(state, identity, System.currentTimeMillis())
                        val pending = inbox.readRecords().filter {
                            it.canRetry(state, identity, System.currentTimeMillis())
                        }
                        // Work goes to the executor only with an identity, at least one retryable
                        // record and notifications allowed; for example, 12 retryable records give
                        // a batch of the first 8, and the other 4 are not in this run.
                        if (identity != null && pending.isNotEmpty() && isNotificationAllowed(context)) {
                            // At most eight queued pushes are handled per run.
                            val batch = pending.take(8)
                            executor.execute(
                                PushJobRunnable(session, identity, service, prefs, context, batch, inbox)
                            )
                            // The return skips postJobResult; the runnable gets the session and
                            // service instead.
                            return
                        }
                        // Nothing is sent, so the job reports (false, true).
                        service.postJobResult(session, false, true)
                        return
                    }
                } catch (e: RejectedExecutionException) {
                    // An executor that refuses the runnable reports (true, true), while any other
                    // failure reports (false, false).
                    service.postJobResult(session, true, true)
                } catch (e: Exception) {
                    service.postJobResult(session, false, false)
                }
            }
            7 -> {
                val session = target as JobSession
                val context = payload as Context?
                val service = callback as NativePushRenewalJobService
                try {
                    if (session.running) {
                        val prefs = EncryptedPrefs(context!!)
                        val consentPrefs = EncryptedPrefs(
                            context,
                            "encrypted_push_consent",
                            "welriza.push-consent.v1",
                            SetFactory.of("state"),
                            512
                        )
                        // Consent state is loaded here before the identity is read, the reverse of
                        // the push job's order.
                        val state = io.sentry.CodecAdapter(consentPrefs).loadState()
                        var identity: NativePushIdentity? = null
                        val nonce = prefs.read("nonce")
                        if (nonce != null) {
                            val cookies = prefs.read("cookies")
                            if (cookies != null) {
                                identity = NativePushIdentity(nonce, 1, cookies)
                            }
                        }
                        val renewalPrefs = EncryptedPrefs(
                            context,
                            "encrypted_push_renewal",
                            "welriza.push-renewal.v1",
                            SetFactory.of("renewal"),
                            16384
                        )
                        val renewals = MultiTypeAdapter(6, renewalPrefs)
                        // One timestamp serves both maybeRenew and pendingRenewal, unlike the push job, which
                        // reads the clock per call.
                        val now = System.currentTimeMillis()
                        renewals.maybeRenew(state, identity, now)
                        val renewal = renewals.pendingRenewal(state, identity, now)
                        // A renewal task runs only with stored state, an identity, a pending
                        // renewal and notifications allowed; if any is missing, the code goes on
                        // to the checks below.
                        if (state != null && identity != null && renewal != null && isNotificationAllowed(context)) {
                            executor.execute(
                                PushRenewalTask(session, identity, renewal, state, service, context, renewals, prefs)
                            )
                            return
                        }
                        // Notification permission is checked a second time, and when it is refused
                        // the renewal prefs are cleared before the job reports (false, true).
                        if (!isNotificationAllowed(context)) {
                            renewalPrefs.clear()
                        }
                        service.postJobResult(session, false, true)
                    }
                } catch (e: RejectedExecutionException) {
                    // As in the push job, a refused runnable reports (true, true) and other
                    // failures report (false, false).
                    service.postJobResult(session, true, true)
                } catch (e: Exception) {
                    service.postJobResult(session, false, false)
                }
            }
            8 -> {
                val reply = target as io.flutter.plugin.common.MethodChannel.Result
                val store = payload as ResumeFrameStore
                // The reply carries values only while the store is open; a closed store still
                // answers success, with null instead of the map.
                val values = callback as Map<*, *>?
                reply.success(if (!store.closed) values else null)
            }
            else -> {
                val container = target as ViewGroup
                val view = payload as View?
                val holder = callback as TransitionHolder
                // The container's transition for the view ends before the controller completes the
                // holder.
                container.endViewTransition(view)
                (holder.operation.controller as TransitionRunner).complete(holder)
            }
        }
    }
}
