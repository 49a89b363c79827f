/*
 * Shows queued pushes as notifications during one job run, then records each one and reports the
 * job result. It rebuilds the current identity from the stored nonce and cookies and loads the
 * consent binding. Pushes are shown only when the stored proof matches the current one. Each item
 * is upserted with a retry flag, and the final result reports whether any stored record can still
 * retry.
 */
package app.push

import android.content.Context
import app.prefs.EncryptedPrefs
import com.welriza.welriza_app.NativePushJobService
import io.sentry.CodecAdapter
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

class PushConsentTask(
    val config: JobSession,
    val store: EncryptedPrefs,
    val context: Context,
    val storedToken: NativePushIdentity,
    val notifications: List<QueuedPush>,
    val service: NativePushJobService,
    val dispatcher: InboxStore,
    val options: Ref.BooleanRef,
    val timestamp: Ref.ObjectRef<Long?>
) : Runnable {
    override fun run() {
        try {
            // The running flag is checked here and again for each item; the return inside forEach
            // leaves run itself, so a stopped job posts no result.
            if (!config.running) return
            val nonce = store.read("nonce")
            // The identity exists only when both nonce and cookies are stored; if either is
            // missing, matches is false and nothing is shown.
            val identity = nonce?.let { it to store.read("cookies") }
                ?.let { (nonce, cookie) ->
                    cookie?.let { NativePushIdentity(nonce, 1, it) }
                }
            val binding = CodecAdapter(EncryptedPrefs(
                context,
                "encrypted_push_consent",
                "welriza.push-consent.v1",
                setOf("state"),
                512,
            ))
                .loadState()
            // Constant-time comparison of the stored proof against the current one
            val matches = identity != null && MessageDigest.isEqual(storedToken.proof.toByteArray(), identity.proof.toByteArray())
            notifications.forEach { queued ->
                if (!config.running) return
                // Nothing is shown while options.element is set or the proofs differ; restore may
                // also return null.
                val payload = if (matches && !options.element) queued.restore(binding, identity, timestamp.element, System.currentTimeMillis()) else null
                // An exception from showNotification marks only this item as failed and the loop
                // continues.
                val failed = if (payload != null) {
                    try {
                        showNotification(context, payload)
                        false
                    } catch (_: Exception) {
                        true
                    }
                } else false
                // The retry flag is set only for skipped or failed items whose proof matched and
                // which canRetry still allows at the current time.
                dispatcher.upsertRecord(
                    queued,
                    (options.element || failed) && matches && queued.canRetry(binding, identity, System.currentTimeMillis())
                )
            }
            // The retry value covers all stored records, not only this batch.
            service.postJobResult(config, dispatcher.readRecords().any { it.canRetry(binding, identity, System.currentTimeMillis()) }, true)
        } catch (_: Exception) {
            // Any other exception, including one from loading the binding, reports false for both
            // flags.
            service.postJobResult(config, false, false)
        }
    }
}
