package app.push

import android.os.Handler
import app.adapters.Account
import app.engine.EngineCoordinator
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Fetches the push token for an enrollment and hands it to the callback through the once-only
 * path; an unusable token or a failure reports "notification_failed".
 */
class NotificationCheckTask(
    private val coordinator: EngineCoordinator,
    private val account: Account,
    private val done: AtomicBoolean,
    private val handler: Handler,
    private val deadline: Ref.ObjectRef<Runnable?>,
    private val callback: EnrollmentCallback,
) : Runnable {
    override fun run() {
        // The timeout or a rejection already answered.
        if (done.get()) return
        val token = try {
            FirebaseMessaging.getInstance().a() as String?
        } catch (_: Exception) {
            null
        }
        // 20 to 4096 characters of printable ASCII without spaces, as RenewalRequest requires.
        val valid = token != null && token.length in 20..4096 && token.all { it in '!'..'~' }
        if (valid) {
            EngineCoordinator.runOnce(done, handler, deadline, callback, token, null)
        } else {
            EngineCoordinator.runOnce(done, handler, deadline, callback, null, "notification_failed")
        }
    }
}
