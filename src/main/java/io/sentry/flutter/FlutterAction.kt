/*
 * Runs one of five small jobs chosen by kind and returns its result, or Unit for the two jobs that
 * only have side effects. Kind 2 removes push state. It clears the consent store, then in a
 * finally block clears the remaining push data, cancels a scheduled job and removes posted
 * notifications. Each step in the finally block is wrapped in runCatching, so one failure does not
 * stop the rest.
 */
package io.sentry.flutter

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import app.push.InboxStore
import com.welriza.welriza_app.MainActivity
import common.SetFactory
import io.sentry.CodecAdapter
import java.io.File
import app.prefs.EncryptedPrefs

class FlutterAction(val kind: Int, val target: Any?) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> return SentryFlutterPlugin.e(target as SafeReplayRecorderCallbacks)
            1 -> {
                val controller = (target as MainActivity).controller
                // finish is called only on a controller that exists and reports itself active.
                if (controller != null && controller.isActive) {
                    controller.finish()
                }
                return Unit
            }
            2 -> {
                val context = target as Context
                try {
                    val consentStore = CodecAdapter(
                        EncryptedPrefs(
                            context, "encrypted_push_consent", "welriza.push-consent.v1",
                            SetFactory.singletonSet("state"), 512
                        )
                    )
                    // If clearConsent throws, the underlying preferences are cleared directly
                    // instead.
                    try {
                        consentStore.clearConsent()
                    } catch (e: Exception) {
                        (consentStore.prefs as EncryptedPrefs).clear()
                    }
                } finally {
                    runCatching { SetFactory.clearPushState(context) }
                    // Tags of the notifications posted for queued inbox entries.
                    val tags = runCatching {
                        val inbox = InboxStore(
                            EncryptedPrefs(
                                context, "encrypted_push_inbox", "welriza.push-inbox.v1",
                                SetFactory.singletonSet("inbox"), 131072
                            )
                        )
                        // Tags are read from the stored records before the inbox preferences are
                        // cleared below. A record without notification_id throws, and the whole
                        // list then falls back to empty.
                        inbox.readRecords().map { "welriza-native:" + it.data["notification_id"]!! }
                    }.getOrDefault(emptyList())
                    runCatching {
                        SetFactory.singletonSet("inbox")
                        // check turns a failed commit into an exception, which runCatching
                        // discards.
                        check(context.getSharedPreferences("encrypted_push_inbox", Context.MODE_PRIVATE).edit().clear().commit())
                    }
                    runCatching {
                        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(24728)
                    }
                    runCatching {
                        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Each collected tag is cancelled with id 0. Then any still-active
                        // notification whose tag has the shared prefix is cancelled by its own tag
                        // and id.
                        for (tag in tags) {
                            manager.cancel(tag, 0)
                        }
                        manager.activeNotifications
                            .filter { it.tag?.startsWith("welriza-native:") == true }
                            .forEach { manager.cancel(it.tag, it.id) }
                    }
                }
                return Unit
            }
            // Returns the file's length in bytes.
            3 -> return (target as File).length()
            else -> return (target as EncryptedPrefs).read("nonce")
        }
    }
}
