package app.push

import android.content.Context
import app.adapters.MultiTypeAdapter
import app.consent.BindingState
import app.prefs.EncryptedPrefs
import com.welriza.welriza_app.NativePushRenewalJobService
import io.sentry.q_2
import java.util.concurrent.RejectedExecutionException

class PushRenewalTask(
    val config: JobSession,
    val identity: NativePushIdentity?,
    val request: NativePushRenewal,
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
                config.state.execute(identity, 20000L, AccountPushSync(request, binding, RenewalAction(config, context, renewer, request, store))) to false
            } else {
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
                    val nonce = store.getString("nonce")?.let {
                        it to store.getString("cookies")
                    }?.let { (nonce, cookie) ->
                        cookie?.let { NativePushIdentity(nonce, 1, it) }
                    }
                    // Nonce, cookies and binding are read again on the executor rather than reused
                    // from the caller.
                    val consent = EncryptedPrefs(
                        context,
                        "encrypted_push_consent",
                        "welriza.push-consent.v1",
                        setOf("state"),
                        512,
                    )
                    val binding = q_2(consent).V()
                    when {
                        // A result is applied only while notifications are allowed and the request
                        // is still current for this binding and nonce.
                        isNotificationAllowed(context) && renewer.isCurrent(request) && request.isCurrent(binding, nonce, System.currentTimeMillis()) -> {
                            val result = timed.first
                            if (result != null) renewer.renewAfter(request, result) else renewer.storeRenewal(request, timed.second)
                        }
                        // Blocked notifications clear the renewal target instead of storing a
                        // result.
                        !isNotificationAllowed(context) -> renewer.target.clear()
                        else -> renewer.maybeRenew(binding, nonce, System.currentTimeMillis())
                    }
                    // The first flag is true only while notifications are allowed and a receipt is
                    // still available.
                    service.postJobResult(config, isNotificationAllowed(context) && renewer.tryGetReceipt(binding, nonce, System.currentTimeMillis()) != null, true)
                } catch (_: Exception) {
                    service.postJobResult(config, false, false)
                }
            }
        } catch (_: RejectedExecutionException) {
            // A full executor queue still posts a result, with both flags true.
            service.postJobResult(config, true, true)
        }
    }
}
