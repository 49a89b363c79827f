package app.push

import android.content.Context
import com.welriza.welriza_app.NativePushJobService
import java.util.concurrent.RejectedExecutionException
import kotlin.jvm.internal.Ref

class PushJobRunnable(
    private val task: PushConfig,
    private val jobContext: ConsentToken,
    private val service: NativePushJobService,
    private val store: EncryptedPrefs,
    private val context: Context,
    private val jobs: List<Any?>,
    private val scopeListener: ConsentContext,
) : Runnable {
    /**
     * Runs the lease step, then hands its outcome to PushConsentTask on the shared executor.
     */
    override fun run() {
        val generation = NativePushJobService.initialMode
        val retryDecision = c8.o()
        val completedLeases = Ref.ObjectRef<Long?>()
        // completedLeases stays null when consent is off or the call fails.
        try {
            if (task.consentToken) {
                completedLeases.element = task.jobToken
                    .execute(
                        jobContext,
                        12_000L,
                        io.sentry.flutter.b_2(13),
                    )
            }
        } catch (error: ConnectionUnavailableException) {
            // Only this failure carries a retry decision forward.
            retryDecision.j = error.retryable
        } catch (ignored: Exception) {
            // Any other failure leaves the lease result empty.
        }
        try {
            Executors2.executor.execute(
                PushConsentTask(
                    task,
                    store,
                    context,
                    jobContext,
                    jobs,
                    service,
                    scopeListener,
                    retryDecision = retryDecision,
                    completedLeases = completedLeases,
                ),
            )
        } catch (ignored: RejectedExecutionException) {
            // If the executor refuses the task, the job result is still posted, with retry and
            // advance both set.
            service.postJobResult(task, retry = true, advance = true)
        }
    }
}
