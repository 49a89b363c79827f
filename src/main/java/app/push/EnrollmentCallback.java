/*
 * Callback that receives a token string and an optional second string, and reports an outcome to a
 * ResultCallback. If the second string is present, it queues a follow-up task on the shared IO
 * executor and delivers null with true. Otherwise it checks that the session is not cancelled, a
 * token arrived and the binding is still active for this account. It then builds a six-entry map
 * from the account's binding state and delivers it with false.
 */
package app.push;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import app.adapters.Account;

import app.binding.DeviceBinding;

import kotlin.Unit;

import app.push.tasks.PushDispatchTask;

import app.binding.BindingState;

import app.util.AppUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EnrollmentCallback implements Function2<String, String, Unit> {
    public final ResultCallback owner;
    public final PushPermissionManager session;
    public final Account request;

    public EnrollmentCallback(
            ResultCallback resultCallback,
            PushPermissionManager pushPermissionManager,
            Account account) {
        this.owner = resultCallback;
        this.session = pushPermissionManager;
        this.request = account;
    }

    @Override
    public final Unit invoke(String obj, String obj2) {
        Map payload;
        PushPermissionManager pushPermissionManager = this.session;
        ResultCallback resultCallback = this.owner;
        Account account = this.request;
        String str = obj;
        String str2 = obj2;
        // A non-null second argument takes this branch whatever the first argument holds.
        if (str2 != null) {
            try {
                // If the executor's queue is full, the task is dropped without notice and the
                // result is still delivered.
                IoExecutors.executor.execute(new PushDispatchTask(pushPermissionManager, 7, account));
            } catch (RejectedExecutionException unused) {
            }
            resultCallback.deliver(null, true);
        } else {
            try {
                if (pushPermissionManager.cancelled
                        || str == null
                        || !pushPermissionManager.consentManager.isActive(account)) {
                    DeviceBinding deviceBinding = pushPermissionManager.consentManager;
                    // The ticket is cleared only if it is this same account object, so a different
                    // ticket is left alone.
                    if (deviceBinding.ticket == account) {
                        deviceBinding.clearTicket();
                    }
                    resultCallback.deliver(null, true);
                } else {
                    // The slot order fixes the map's key order: operation, device_id,
                    // device_secret, enrollment_id, token, preferences.
                    Pair[] keyValuePairArr = new Pair[6];
                    keyValuePairArr[0] =
                            new Pair(
                                    "operation", ((BindingState) account.state).operation);
                    keyValuePairArr[1] =
                            new Pair(
                                    "device_id",
                                    ((BindingState) account.state).identity
                                            .deviceId);
                    keyValuePairArr[2] =
                            new Pair(
                                    "device_secret",
                                    ((BindingState) account.state).identity
                                            .proof);
                    String str3 =
                            ((BindingState) account.state).enrollmentId;
                    // A null enrollment id throws here, and the catch below delivers null with
                    // true instead of a payload.
                    Intrinsics.checkNotNull(str3);
                    keyValuePairArr[3] = new Pair("enrollment_id", str3);
                    keyValuePairArr[4] = new Pair("token", str);
                    Map preferenceMap =
                            AppUtils.toPreferenceMap(
                                    ((BindingState) account.state).preferences);
                    keyValuePairArr[5] = new Pair("preferences", preferenceMap);
                    payload = MapsKt.mapOf(keyValuePairArr);
                    resultCallback.deliver(payload, false);
                }
            } catch (Exception unused2) {
                resultCallback.deliver(null, true);
            }
        }
        return Unit.INSTANCE;
    }
}
