/*
 * Notification kept for a later retry. Its constructor rejects invalid state with
 * IllegalArgumentException: the id must be between 1 and 2^53−1, the fingerprint must be 64
 * lowercase hex characters, the timestamp must be positive, attempts must be 0 to 3, and the data
 * must pass AppUtils.isValidNotificationData. restore calls canRetry, which calls isFresh, before
 * rebuilding a PushPayload. isFresh ties the entry to its age, the current binding, the owner id,
 * the type preference and the identity proof. toString hides all contents.
 */
package app.push;

import app.binding.BindingState;
import app.util.AppUtils;

import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class QueuedPush {
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
    public final long id;
    public final String fingerprint;
    public final long timestamp;
    public final int attempts;
    public final Map data;

    public QueuedPush(long id, String fingerprint, long timestamp, int attempts, Map input) {
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        Intrinsics.checkNotNullParameter(input, "input");
        this.id = id;
        this.fingerprint = fingerprint;
        this.timestamp = timestamp;
        this.attempts = attempts;
        // MapsKt.toMap builds a new map, so later changes to input do not reach this entry.
        this.data = MapsKt.toMap(input);
        if (!(1L <= id && id < 9007199254740992L) || fingerprint.length() != 64) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The fingerprint must be lowercase hex.
        for (int i = 0; i < fingerprint.length(); i++) {
            char charAt = fingerprint.charAt(i);
            // Accepts only 'a' to 'f' and '0' to '9'; an uppercase hex digit such as 'A' is
            // rejected.
            if (!(('a' <= charAt && charAt < 'g') || ('0' <= charAt && charAt < ':'))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        // An entry with 3 attempts can be constructed, but canRetry requires fewer than 3, so it
        // is never restored.
        if (timestamp <= 0 || attempts < 0 || attempts >= 4 || !AppUtils.isValidNotificationData(this.data)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final PushPayload restore(BindingState bindingState, NativePushIdentity pushIdentity, Long currentOwnerId, long now) {
        if (!canRetry(bindingState, pushIdentity, now)) {
            return null;
        }
        Map data = this.data;
        Intrinsics.checkNotNullParameter(data, "data");
        // restore checks the bound owner against the caller's currentOwnerId, while isFresh checks
        // it against this.id; both must hold for a payload to come back.
        if ((currentOwnerId != null) && bindingState != null) {
            String binding = bindingState.binding;
            Long boundId = bindingState.ownerId;
            // The key set must equal PushPayload.reservedKeys exactly, so one extra or missing key
            // rejects the entry. The version must be "2" and the binding must be the current one.
            // A missing type is checked against the preferences as "".
            if ((boundId != null && boundId.longValue() == currentOwnerId) && binding != null && Intrinsics.areEqual(data.keySet(), PushPayload.reservedKeys) && Intrinsics.areEqual(data.get("v"), "2") && Intrinsics.areEqual(data.get("binding"), binding) && bindingState.preferences.allows(data.get("type") == null ? "" : (String) data.get("type")) && AppUtils.isValidNotificationData(data)) {
                Object obj = data.get("notification_id");
                Intrinsics.checkNotNull(obj);
                // Long.parseLong throws NumberFormatException for a non-numeric notification_id;
                // nothing here catches it.
                long notificationId = Long.parseLong((String) obj);
                Object obj2 = data.get("title");
                Intrinsics.checkNotNull(obj2);
                String title = (String) obj2;
                Object obj3 = data.get("body");
                Intrinsics.checkNotNull(obj3);
                String body = (String) obj3;
                Object obj4 = data.get("target_url");
                Intrinsics.checkNotNull(obj4);
                return new PushPayload(notificationId, title, body, (String) obj4);
            }
        }
        return null;
    }

    public final boolean canRetry(BindingState bindingState, NativePushIdentity pushIdentity, long now) {
        int attempts = this.attempts;
        // Limited to fewer than 3 attempts, which is stricter than the constructor's limit of 4.
        return attempts < 3 && isFresh(bindingState, pushIdentity, now);
    }

    /**
     * Example: id 42, binding "b" and notification_id "7" give "42:b:7"; a missing entry prints as
     * "null".
     */
    public final String key() {
        Map data = this.data;
        Object obj = data.get("binding");
        Object obj2 = data.get("notification_id");
        StringBuilder sb = new StringBuilder();
        sb.append(this.id);
        sb.append(':');
        sb.append(obj);
        sb.append(':');
        sb.append(obj2);
        return sb.toString();
    }

    public final boolean isFresh(BindingState bindingState, NativePushIdentity pushIdentity, long now) {
        // Ages from 0 up to exactly 86,400,000 ms count as fresh; 86,400,001 does not. A timestamp
        // in the future gives a negative age, which also counts as not fresh.
        long age = now - this.timestamp;
        if (0 <= age && age < MAX_AGE_MILLIS + 1 && bindingState != null) {
            Long boundId = bindingState.ownerId;
            if ((boundId != null && boundId.longValue() == this.id) && Intrinsics.areEqual(bindingState.binding, this.data.get("binding"))) {
                Object type = this.data.get("type");
                // A missing type throws NullPointerException here, rather than being treated as ""
                // the way restore does.
                Intrinsics.checkNotNull(type);
                // A null identity gives a null proof, which never equals the 64-character
                // fingerprint, so without an identity the entry is never fresh.
                if (bindingState.preferences.allows((String) type) && Intrinsics.areEqual(pushIdentity == null ? null : pushIdentity.proof, this.fingerprint)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String toString() {
        return "NativeQueuedPush(redacted)";
    }
}
