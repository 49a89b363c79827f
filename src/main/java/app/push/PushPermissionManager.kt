package app.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.welriza.welriza_app.MainActivity
import java.util.concurrent.RejectedExecutionException

class PushPermissionManager(
    private val activity: MainActivity,
    consentStore: EncryptedPrefs,
) {
    private val appContext = activity.applicationContext
    private val encryptedStore = io.sentry.q_2(
        EncryptedPrefs(
            appContext,
            "encrypted_push_consent",
            "welriza.push-consent.v1",
            setOf("state"),
            512,
        ),
    )
    private val consentBridge = io.sentry.flutter.c_2(4, consentStore)
    private val consentManager = DeviceBinding(encryptedStore, consentBridge)
    private val jobScheduler = EngineCoordinator().apply {
        handlers = appContext
        pending = encryptedStore
        target = Executors2.executor
    }
    private val retryPolicy = RetryHandler(ReceiverFactory(5, this))
    private val prefs = appContext.getSharedPreferences("notification_permission", Context.MODE_PRIVATE)
    private var pendingRequest: ResultCallback? = null

    @Volatile
    private var cancelled = false

    /**
     * On Android 13 and later, a missing POST_NOTIFICATIONS grant reads "unrequested" until the
     * "requested" flag is set, then "denied". Otherwise the result follows whether notifications
     * are enabled.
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

    fun cancel() {
        // Volatile so other threads see the cancellation without locking.
        cancelled = true
        pendingRequest = null
        retryPolicy.cancel()
        try {
            // Cleanup runs on the executor. If it has shut down, the cleanup is skipped.
            Executors2.executor.execute(BackgroundTask(5, this))
        } catch (ignored: RejectedExecutionException) {
            // The executor is no longer accepting work.
        }
    }
}
