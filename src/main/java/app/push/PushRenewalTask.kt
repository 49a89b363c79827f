/*
 * Runs one renewal for the renewal job, then finishes the work on IoExecutors.executor. The first
 * phase produces a pair: the result of config.state.execute, and whether a failed attempt may be
 * retried. The second phase rebuilds the identity from the stored nonce and cookies and reloads
 * the consent binding. It then applies the result, clears the renewer's prefs, or tries a new
 * renewal, and posts the job result. If the executor rejects the work, it posts a fixed result
 * instead.
 */
package app.push

import android.content.Context
import app.adapters.MultiTypeAdapter
import app.binding.BindingState
import app.prefs.EncryptedPrefs
import com.welriza.welriza_app.NativePushRenewalJobService
import io.sentry.CodecAdapter
import java.util.concurrent.RejectedExecutionException

class PushRenewalTask(
    val config: JobSession,
    val identity: NativePushIdentity?,
    val request: RenewalRequest,
    val binding: BindingState,
    val service: NativePushRenewalJobService,
    val context: Context,
    val renewer: MultiTypeAdapter,
    val store: EncryptedPrefs
) : Runnable {
    override fun run() {
        // Holds the renewal result, or whether a failed attempt may be retried
        val timed = try {
            if (config.running) {
                // A call that returns pairs its result with false, since only
                // ConnectionUnavailableException supplies a retryable flag.
                config.state.execute(identity, 20000L, RenewalCallback(request, binding, TimedSubmitCall(config, context, renewer, request, store))) to false
            } else {
                // A stopped job gives no result and no retry.
                null to false
            }
        } catch (e: ConnectionUnavailableException) {
            null to e.retryable
        } catch (_: Exception) {
            null to false
        }
        try {
            IoExecutors.executor.execute {
                try {
                    if (!config.running) return@execute
                    val nonce = store.read("nonce")?.let {
                        it to store.read("cookies")
                    }?.let { (nonce, cookie) ->
                        cookie?.let { NativePushIdentity(nonce, 1, it) }
                    }
                    val consent = EncryptedPrefs(
                        context,
                        "encrypted_push_consent",
                        "welriza.push-consent.v1",
                        setOf("state"),
                        512,
                    )
                    // This local binding shadows the constructor's binding, which only the
                    // RenewalCallback receives.
                    val binding = CodecAdapter(consent).loadState()
                    when {
                        // The result is applied only if notifications are allowed, the request is
                        // stored, and it is still current for this identity and time; a null
                        // result is recorded as a failure together with the retry flag.
                        isNotificationAllowed(context) && renewer.isStored(request) && request.isCurrent(binding, nonce, System.currentTimeMillis()) -> {
                            // The cast requires execute to have returned a TimedFlag or null.
                            val result = timed.first as TimedFlag?
                            if (result != null) renewer.renewAfter(request, result) else renewer.recordFailure(request, timed.second)
                        }
                        // With notifications disabled, the renewer's stored prefs are wiped; in
                        // every other case maybeRenew decides whether to start a new renewal.
                        !isNotificationAllowed(context) -> (renewer.target as EncryptedPrefs).clear()
                        else -> renewer.maybeRenew(binding, nonce, System.currentTimeMillis())
                    }
                    // A reschedule is requested only while notifications are allowed and a renewal
                    // is still pending.
                    service.postJobResult(config, isNotificationAllowed(context) && renewer.pendingRenewal(binding, nonce, System.currentTimeMillis()) != null, true)
                } catch (_: Exception) {
                    service.postJobResult(config, false, false)
                }
            }
        } catch (_: RejectedExecutionException) {
            // When the executor is saturated, the job reports true for both flags in place of the
            // follow-up's outcome.
            service.postJobResult(config, true, true)
        }
    }
}
