/*
 * Holds the push-consent storage and helpers for one activity, reports the notification permission
 * state, and stops pending work on cancel. The encrypted consent store is wrapped once and shared
 * by consentManager and jobScheduler, which also uses the application context and the shared I/O
 * executor. getPermissionStatus reads the runtime permission, a "requested" flag and the system
 * notification setting, and returns "granted", "denied" or "unrequested". cancel sets a volatile
 * flag, drops the pending callback, cancels the retry handler and queues a background task.
 */
package app.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.binding.DeviceBinding
import app.callbacks.RetryHandler
import app.engine.EngineCoordinator
import app.prefs.EncryptedPrefs
import com.welriza.welriza_app.MainActivity
import io.sentry.CodecAdapter
import io.sentry.flutter.FlutterAction
import java.util.concurrent.RejectedExecutionException
import receiver.ReceiverFactory

class PushPermissionManager(
    @JvmField val activity: MainActivity,
    consentStore: EncryptedPrefs,
) {
    @JvmField val appContext = activity.applicationContext
    @JvmField val encryptedStore = CodecAdapter(
        EncryptedPrefs(
            appContext,
            "encrypted_push_consent",
            "welriza.push-consent.v1",
            setOf("state"),
            512,
        ),
    )
    private val consentBridge = FlutterAction(4, consentStore)
    @JvmField val consentManager = DeviceBinding(encryptedStore, consentBridge)
    @JvmField val jobScheduler = EngineCoordinator().apply {
        handlers = appContext
        pending = encryptedStore
        target = IoExecutors.executor
    }
    @JvmField val retryPolicy = RetryHandler(ReceiverFactory(5, this))
    /**
     * Holds the "requested" flag that getPermissionStatus reads.
     */
    @JvmField val prefs = appContext.getSharedPreferences("notification_permission", Context.MODE_PRIVATE)
    @JvmField var pendingRequest: ResultCallback? = null

    /**
     * Volatile, so a cancel from one thread is seen by work running on others.
     */
    @JvmField @Volatile
    var cancelled = false

    /**
     * On Android 13 and later without the permission, the result is "unrequested" until the flag
     * is set and "denied" after that. Otherwise the system switch decides, so a granted permission
     * with notifications turned off still returns "denied".
     */
    fun getPermissionStatus(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (!prefs.getBoolean("requested", false)) return "unrequested"
        } else {
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.areNotificationsEnabled()) return "granted"
        }
        return "denied"
    }

    /**
     * The callback is cleared before the background task is queued; if the executor rejects the
     * task, cancellation still ends with the flag and the retry handler already updated.
     */
    fun cancel() {
        cancelled = true
        pendingRequest = null
        retryPolicy.cancel()
        try {
            IoExecutors.executor.execute(BackgroundTask(5, this))
        } catch (ignored: RejectedExecutionException) {
            // The executor is no longer accepting work.
        }
    }
}
