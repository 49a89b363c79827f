/*
 * Runs one of many small deferred tasks, chosen by the integer action given to the constructor,
 * against a target whose type depends on that action. The run method switches on action and casts
 * target to the matching type, so the creator must pair the two correctly or the cast throws
 * ClassCastException. Tasks include persisting a queue to shared preferences, counting down a
 * gate, cleaning up a partial download, rescheduling push jobs, recreating an activity and
 * resetting a bandwidth estimator after a network change. Any action value not listed falls to the
 * last branch, which treats target as a network-type relay.
 */
package app.push.work

import android.app.Activity
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import bandwidth.NetworkChangeListener
import app.adapters.MultiTypeAdapter
import app.prefs.EncryptedPrefs
import app.push.DownloadCallback
import app.push.InboxStore
import app.push.NativeDownloadManager
import app.push.NativePushIdentity
import app.push.QueuedPush
import app.push.isNotificationAllowed
import app.push.scheduleJob
import bridge.ReleaseDownload
import bridge.ScheduledWork
import com.google.firebase.messaging.FirebaseMessaging
import com.welriza.welriza_app.NativePushJobService
import com.welriza.welriza_app.NativePushRenewalJobService
import com.welriza.welriza_app.NativeTransferService
import compat.ActivityRelauncher
import compat.RecreateWatcher
import engine.EngineHost
import engine.PendingCounter
import events.Broadcast
import io.sentry.CodecAdapter
import lifecycle.Owner
import messaging.AutoInitHandler
import messaging.IntentRequest
import net.NetworkTypeRelay
import prefs.PersistedQueue
import startup.InitTask
import tasks.TaskRunnable
import ui.ScreenFragment
import ui.StateHost
import util.Common
import java.io.File
import java.util.ArrayDeque
import java.util.Locale

/**
 * action selects the branch in run; target is kept for the object's lifetime and is read only
 * through the cast that branch performs.
 */
class DispatchRunnable(val action: Int, val target: Any?) : Runnable {

    /**
     * Builds action 11 with the map entry as target; the broadcast argument is not stored.
     */
    constructor(entry: Map.Entry<*, *>, event: Broadcast) : this(11, entry)

    /**
     * Used by action 8. The registry's flags are checked under its monitor, so a concurrent change
     * cannot land mid-check. stopSelfResult returns false when a newer start id has arrived, so
     * the service keeps running and its foreground notification stays.
     */
    private fun stopTransferServiceIfIdle() {
        val service = target as NativeTransferService
        val registry = NativeDownloadManager.Companion.getInstance(service)
        val empty = synchronized(registry) {
            registry.activeFlags.isEmpty()
        }
        if (empty && service.stopSelfResult(service.startId)) {
            // The notification is dismissed too.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
    }

    override fun run() {
        when (action) {
            // Counts the gate down by one under its lock and ignores a gate that is already done.
            // Reaching exactly zero finishes it: remaining 1 becomes 0 and finish is called. Going
            // below zero, as when remaining 0 becomes -1, records an IllegalStateException as the
            // gate's failure instead.
            0 -> {
                val gate = target as CountdownGate
                synchronized(gate.lock) {
                    if (!gate.done) {
                        val remaining = gate.remaining - 1L
                        gate.remaining = remaining
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                val failure = IllegalStateException()
                                // Java monitors are re-entrant, so taking gate.lock again while
                                // this thread holds it does not block.
                                synchronized(gate.lock) {
                                    gate.failure = failure
                                }
                            } else {
                                gate.finish()
                            }
                        }
                    }
                }
            }
            // Rewrites the whole queue into one preference string while holding the deque's
            // monitor, so no item is added or removed during serialization. With items "a" and "b"
            // and separator "|", the stored value is "a|b|".
            1 -> {
                val queue = target as PersistedQueue
                synchronized(queue.items as ArrayDeque<*>) {
                    val editor = (queue.prefs as SharedPreferences).edit()
                    val key = queue.key as String
                    val builder = StringBuilder()
                    // Items are stored as one string, each followed by the separator
                    for (item in queue.items as ArrayDeque<String>) {
                        builder.append(item)
                        builder.append(queue.separator as String)
                    }
                    // commit writes synchronously and blocks the calling thread until the write
                    // finishes, unlike apply.
                    editor.putString(key, builder.toString()).commit()
                }
            }
            // Logs that the intent was not handled in time, then completes the request's
            // completion with null so anything waiting on it is released.
            2 -> {
                val request = target as IntentRequest
                Log.w("FirebaseMessaging",
                        "Service took too long to process intent: " + request.intent.action + " finishing.")
                request.completion.complete(null)
            }
            // Cleans up a release download: release.part is always deleted, while the target file
            // and its directory are removed only when the download did not complete. File.delete
            // removes a directory only if it is empty, so that last delete depends on the earlier
            // ones.
            3 -> {
                val download = target as ReleaseDownload
                if (!download.completed) {
                    download.file.delete()
                }
                val directory = download.directory
                File(directory, "release.part").delete()
                if (!download.completed) {
                    download.directory.delete()
                }
            }
            4 -> {
                (target as DownloadCallback).invoke(null)
            }
            // Runs the scheduled worker and reports any Throwable instead of letting it escape the
            // runnable's thread.
            5 -> {
                val work = target as ScheduledWork
                try {
                    work.worker.execute()
                } catch (e: Throwable) {
                    Common.reportError(e)
                }
            }
            // Push job check: loads the consent state and builds an identity only when both nonce
            // and cookies are stored; otherwise the identity stays null. Any failure, including
            // reading the encrypted prefs, is reported and the run ends without rescheduling.
            6 -> {
                val service = target as NativePushJobService
                try {
                    val applicationContext = service.applicationContext
                    val consentPrefs = EncryptedPrefs(applicationContext, "encrypted_push_consent",
                            "welriza.push-consent.v1", setOf("state"), 512)
                    val consentState = CodecAdapter(consentPrefs).loadState()
                    val runtimePrefs = EncryptedPrefs(applicationContext)
                    var token: NativePushIdentity? = null
                    val nonce = runtimePrefs.read("nonce")
                    if (nonce != null) {
                        val cookies = runtimePrefs.read("cookies")
                        if (cookies != null) {
                            token = NativePushIdentity(nonce, 1, cookies)
                        }
                    }
                    // When notifications are not allowed, the inbox is not read and nothing is
                    // rescheduled.
                    if (isNotificationAllowed(applicationContext)) {
                        val inboxPrefs = EncryptedPrefs(applicationContext, "encrypted_push_inbox",
                                "welriza.push-inbox.v1", setOf("inbox"), 131072)
                        val entries = InboxStore(inboxPrefs).readRecords()
                        // Stops at the first entry that can still be retried
                        if (entries.any { (it as QueuedPush).canRetry(consentState, token, System.currentTimeMillis()) }) {
                            scheduleJob(applicationContext)
                        }
                    }
                } catch (e: Throwable) {
                    Common.reportError(e)
                }
            }
            // Uses the same consent and identity loading as action 6, but checks the renewal store
            // instead of the inbox.
            7 -> {
                val service = target as NativePushRenewalJobService
                try {
                    val applicationContext = service.applicationContext
                    val consentPrefs = EncryptedPrefs(applicationContext, "encrypted_push_consent",
                            "welriza.push-consent.v1", setOf("state"), 512)
                    val consentState = CodecAdapter(consentPrefs).loadState()
                    val runtimePrefs = EncryptedPrefs(applicationContext)
                    var token: NativePushIdentity? = null
                    val nonce = runtimePrefs.read("nonce")
                    if (nonce != null) {
                        val cookies = runtimePrefs.read("cookies")
                        if (cookies != null) {
                            token = NativePushIdentity(nonce, 1, cookies)
                        }
                    }
                    if (isNotificationAllowed(applicationContext)) {
                        val renewalPrefs = EncryptedPrefs(applicationContext, "encrypted_push_renewal",
                                "welriza.push-renewal.v1", setOf("renewal"), 16384)
                        // A follow-up job is scheduled only when pendingRenewal returns a non-null result.
                        if (MultiTypeAdapter(6, renewalPrefs).pendingRenewal(consentState, token, System.currentTimeMillis()) != null) {
                            // "jobscheduler" is the platform's JOB_SCHEDULER_SERVICE name.
                            val scheduler = applicationContext.getSystemService("jobscheduler") as JobScheduler
                            // Schedule a follow-up renewal job unless one is already pending
                            if (scheduler.getPendingJob(24729) == null) {
                                // The same id is passed to JobInfo.Builder, so the pending check
                                // and the scheduled job refer to one job.
                                val name = ComponentName(applicationContext, NativePushRenewalJobService::class.java)
                                // Any network; exponential backoff starting at 30 s; persisted jobs
                                // survive a reboot.
                                scheduler.schedule(JobInfo.Builder(24729, name).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                        .setPersisted(true).setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
                            }
                        }
                    }
                } catch (e: Throwable) {
                    Common.reportError(e)
                }
            }
            8 -> stopTransferServiceIfIdle()
            // Hands the fragment's saved state to its child manager's state keeper, then clears
            // the field so the same state is not restored a second time.
            9 -> {
                val fragment = target as ScreenFragment
                val manager = fragment.childManager
                val savedState = fragment.savedState
                manager.stateKeeper.restore(savedState)
                fragment.savedState = null
            }
            10 -> {
                val iterator = (target as StateHost).observers.iterator()
                if (iterator.hasNext()) {
                    iterator.next()!!
                    throw ClassCastException()
                }
            }
            // The handler is the entry's key, not its value; h is called on the messaging owner
            // only when auto-init reports enabled.
            11 -> {
                val autoInit = ((target as Map.Entry<*, *>).key as AutoInitHandler).autoInit
                if (autoInit.isEnabled()) {
                    val messaging = autoInit.owner as FirebaseMessaging
                    messaging.h()
                }
            }
            // Recreates the activity unless it is finishing. API 28 and later use the platform
            // recreate directly. Older levels first try a reflective path, provided the needed
            // reflected members were found.
            12 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val handler = ActivityRelauncher.mainHandler
                    val relaunchMethod = ActivityRelauncher.relaunchMethod
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // Worked cases: on SDK 27 with no relaunch method the first part is false,
                        // so reflection is skipped. On SDK 25 the first part holds regardless of
                        // the relaunch method. Either way, one of the two perform-stop methods
                        // must also exist.
                        if ((sdk != 26 && sdk != 27 || relaunchMethod != null)
                                && (ActivityRelauncher.performStopMethod != null
                                        || ActivityRelauncher.performStopCompatMethod != null)) {
                            try {
                                // The token and main thread are read through reflected fields; if
                                // either is null, control falls through to the plain recreate
                                // below.
                                val token = ActivityRelauncher.tokenField.get(activity)
                                val activityThread =
                                        if (token != null) ActivityRelauncher.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    val watcher = RecreateWatcher(activity)
                                    // The watcher is registered before the relaunch, and a task 14
                                    // carrying the token is posted to the main handler. The
                                    // finally block posts a task 15 with the application and
                                    // watcher even if the relaunch throws.
                                    application.registerActivityLifecycleCallbacks(watcher)
                                    handler.post(TaskRunnable(watcher, 14, token))
                                    try {
                                        if (sdk == 26 || sdk == 27) {
                                            // On API 26 and 27, the activity thread's relaunch
                                            // method is invoked reflectively with the token and
                                            // fixed arguments instead of recreate.
                                            relaunchMethod!!.invoke(activityThread, token, null, null, 0, false,
                                                    null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        handler.post(TaskRunnable(application, 15, watcher))
                                    }
                                    // Returning here skips the fallback recreate, so the activity
                                    // is not recreated twice.
                                    return
                                }
                            } catch (e: Throwable) {
                                // Falls back to a plain recreate below
                            }
                        }
                        // Reached when reflection prerequisites are missing, when the token or
                        // thread is null, or when reflection threw.
                        activity.recreate()
                    }
                }
            }
            13 -> (target as EngineHost).controller.update()
            14 -> (target as PendingCounter).pending--
            15 -> {
                target as Owner
            }
            16 -> (target as InitTask).loader.jni.prefetchDefaultFontManager()
            else -> {
                // Default branch, also taken by any action value not listed above: reacts to a
                // network type change. When the relay's listener reference yields null, nothing
                // happens.
                val relay = target as NetworkTypeRelay
                val listener = relay.listenerRef.get() as NetworkChangeListener?
                if (listener != null) {
                    val networkType = relay.observer.currentType()
                    val estimator = listener.estimator
                    synchronized(estimator) {
                        val previousType = estimator.networkType
                        // Updates the estimator only when its previous type is 0 or it resets on
                        // type change, and the type differs or no country is known yet. Previous 2
                        // with reset off is skipped; previous 0, new 0 with a country set is
                        // skipped; previous 0, new 3 is taken.
                        if ((previousType == 0 || estimator.resetOnTypeChange)
                                && (previousType != networkType || estimator.countryCode == null)) {
                            estimator.networkType = networkType
                            // Types 0, 1 and 8 only record the new type; any other type also
                            // resets the bitrate state below.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                if (estimator.countryCode == null) {
                                    val context = estimator.context
                                    // "phone" is the platform's TELEPHONY_SERVICE name. A null
                                    // context makes the safe-call chain yield null, so the locale
                                    // branch is used.
                                    val telephonyManager = context?.getSystemService("phone") as TelephonyManager?
                                    val networkCountryIso = telephonyManager?.networkCountryIso
                                    // Prefer the network's country, else the device locale
                                    estimator.countryCode = if (telephonyManager != null && !TextUtils.isEmpty(networkCountryIso)) {
                                        Common.upperCase(networkCountryIso)
                                    } else {
                                        Common.upperCase(Locale.getDefault().country)
                                    }
                                }
                                // The estimate restarts at the initial bitrate for the new type.
                                // The sample in progress is reported with its elapsed time only
                                // when streams are active, else with 0 ms: a sample started at
                                // 1000 ms and reported at 1600 ms with one stream gives 600.
                                estimator.bitrateEstimate = estimator.initialBitrate(networkType)
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                estimator.notifySample(
                                        if (estimator.streamCount > 0) (elapsedRealtime - estimator.sampleStartMs).toInt() else 0,
                                        estimator.sampleBytes, estimator.bitrateEstimate)
                                // Starts a fresh sample window and zeroes the running byte and
                                // time totals.
                                estimator.sampleStartMs = elapsedRealtime
                                estimator.sampleBytes = 0L
                                estimator.totalBytes = 0L
                                estimator.totalElapsedMs = 0L
                                // Empties the percentile's samples and resets its sort order, next
                                // index and total weight, so readings from the previous network do
                                // not carry over.
                                val percentile = estimator.percentile
                                percentile.samples.clear()
                                percentile.sortOrder = -1
                                percentile.nextIndex = 0
                                percentile.totalWeight = 0
                            }
                        }
                    }
                }
            }
        }
    }
}
