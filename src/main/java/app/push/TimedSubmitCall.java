/*
 * Function0 that runs a PushRenewalCallable on IoExecutors.executor and waits up to 2 seconds for
 * its Boolean. A timeout, an interruption or a failure inside the task becomes a retryable
 * ConnectionUnavailableException. rethrow lets that checked exception leave invoke, which declares
 * none.
 */
package app.push;

import android.content.Context;

import app.adapters.MultiTypeAdapter;
import app.deeplink.PushRenewalCallable;
import app.prefs.EncryptedPrefs;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TimedSubmitCall implements Function0<Boolean> {
    public final JobSession owner;
    public final Context context;
    public final MultiTypeAdapter adapter;
    public final RenewalRequest renewal;
    public final EncryptedPrefs prefs;

    public TimedSubmitCall(JobSession jobSession, Context context, MultiTypeAdapter pushMessagingClient, RenewalRequest pushRenewal, EncryptedPrefs pushPreferences) {
        this.owner = jobSession;
        this.context = context;
        this.adapter = pushMessagingClient;
        this.renewal = pushRenewal;
        this.prefs = pushPreferences;
    }

    @Override
    public final Boolean invoke() {
        try {
            JobSession jobSession = this.owner;
            Context context = this.context;
            MultiTypeAdapter pushMessagingClient = this.adapter;
            RenewalRequest pushRenewal = this.renewal;
            EncryptedPrefs pushPreferences = this.prefs;
            Boolean result;
            try {
                // Future.get with a timeout does not cancel the submitted task, so it may keep
                // running on the executor after this call has given up.
                result = IoExecutors.executor.submit(new PushRenewalCallable(jobSession, context, pushMessagingClient, pushRenewal, pushPreferences)).get(2L, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new ConnectionUnavailableException(true);
            }
            // A null result throws here, outside the inner catch, so it is not turned into a
            // ConnectionUnavailableException.
            Intrinsics.checkNotNull(result);
            return result;
        } catch (Throwable undeclared) {
            // The outer catch passes every throwable through unchanged, including the checked
            // exception raised above.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so nothing is checked at run time and the original throwable
        // is thrown as is. The RuntimeException return type only lets callers write "throw
        // rethrow(...)".
        throw (T) thrown;
    }
}
