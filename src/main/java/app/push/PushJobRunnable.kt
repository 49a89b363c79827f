/*
 * Runs a push job in two stages. While the task is running, it first executes the task's state
 * with the job identity, a 12 000 ms value and SessionFunction(13), storing a Long? result. It
 * then queues a PushConsentTask on the shared I/O executor and passes on that result together with
 * any retryable flag. If the executor refuses the work, the service receives the job result
 * directly.
 */
package app.push

import android.content.Context
import app.prefs.EncryptedPrefs
import com.welriza.welriza_app.NativePushJobService
import java.util.concurrent.RejectedExecutionException
import kotlin.jvm.internal.Ref

class PushJobRunnable(
    private val task: JobSession,
    private val jobContext: NativePushIdentity,
    private val service: NativePushJobService,
    private val store: EncryptedPrefs,
    private val context: Context,
    private val jobs: List<QueuedPush>,
    private val scopeListener: InboxStore,
) : Runnable {
    override fun run() {
        // These holders keep false and null when the task is not running or the call fails, and
        // they are passed on as they are.
        val retryDecision = Ref.BooleanRef()
        val completedLeases = Ref.ObjectRef<Long?>()
        try {
            if (task.running) {
                completedLeases.element = task.state
                    .execute(
                        jobContext,
                        12_000L,
                        SessionFunction(13),
                    ) as Long?
            }
        } catch (error: ConnectionUnavailableException) {
            // Only this exception type records whether a retry is wanted.
            retryDecision.element = error.retryable
        } catch (ignored: Exception) {
            // Any other failure leaves the lease result empty.
        }
        try {
            IoExecutors.executor.execute(
                PushConsentTask(
                    task,
                    store,
                    context,
                    jobContext,
                    jobs,
                    service,
                    scopeListener,
                    options = retryDecision,
                    timestamp = completedLeases,
                ),
            )
        } catch (ignored: RejectedExecutionException) {
            // Without the follow-up task, the job is reported straight to the service so that it
            // still finishes.
            service.postJobResult(task, true, true)
        }
    }
}
