/*
 * Holds one validated renewal: the constructor rejects any field outside its allowed form with
 * IllegalArgumentException. buildRenewalPayload turns the request into a key-value map only when a
 * BindingState still matches it, and isCurrent adds a freshness window and an identity check to
 * the same match. A match needs the state's ownerId to equal generation, equal bindings, and scope
 * equal to the SHA-256 hex of the state's token.
 */
package app.push;

import app.binding.BindingState;
import app.sets.SetFactory;
import app.util.Checksums;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class RenewalRequest {

    public final long sequence;
    public final long generation;
    public final String fingerprint;
    public final String scope;
    public final long issuedAt;
    public final int kind;
    public final String token;

    public final String binding;

    public RenewalRequest(String binding, long sequence, long generation, String fingerprint, String scope, long issuedAt, int kind, String token) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        Intrinsics.checkNotNullParameter(scope, "scope");
        Intrinsics.checkNotNullParameter(token, "token");

        this.binding = binding;
        this.sequence = sequence;
        this.generation = generation;
        this.fingerprint = fingerprint;
        this.scope = scope;
        this.issuedAt = issuedAt;
        this.kind = kind;
        this.token = token;

        boolean valid = SetFactory.hasValidFormat(64, binding);
        // Sequence and generation must lie between 1 and 2^53 - 1, since 9007199254740992 is 2^53.
        valid = valid && 1L <= sequence && sequence < 9007199254740992L && 1L <= generation && generation < 9007199254740992L;
        valid = valid && SetFactory.hasValidFormat(64, fingerprint) && SetFactory.hasValidFormat(64, scope) && issuedAt > 0 && kind >= 0 && kind < 3;
        // Token length must be from 20 to 4096 characters.
        valid = valid && 20 <= token.length() && token.length() < 4097;
        
        // The token may only hold printable ASCII without spaces.
        if (valid) {
            for (int i = 0; i < token.length(); i++) {
                char c = token.charAt(i);
                // Example: a token made only of letters, digits and punctuation passes every
                // check, while a single space, tab or non-ASCII letter stops the loop and fails
                // it.
                if ('!' <= c && c < '\u007f') continue;
                valid = false;
                break;
            }
        }
        if (!valid) throw new IllegalArgumentException("Failed requirement.");
    }

    public final Map buildRenewalPayload(BindingState state) {
        // A null ownerId fails the match before any hashing takes place.
        boolean valid = state.ownerId != null && state.ownerId.longValue() == generation && Intrinsics.areEqual(state.binding, binding);
        valid = valid && Intrinsics.areEqual(Checksums.sha256Hex(state.token()), scope);
        
        if (valid) {
            // Device id and secret come from the state's identity, while binding, sequence and
            // token come from this request.
            return MapsKt.mapOf(
                    new Pair("device_id", state.identity.deviceId),
                    new Pair("device_secret", state.identity.proof),
                    new Pair("binding", binding),
                    new Pair("sequence", sequence),
                    new Pair("token", token));
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public final boolean isCurrent(BindingState state, NativePushIdentity identity, long nowMs) {
        long delta = nowMs - issuedAt;
        // Example: with issuedAt 1000, a clock of 86,401,000 gives a delta of 86,400,000 and
        // passes, one millisecond later fails, and any clock before 1000 fails.
        boolean valid = 0 <= delta && delta < 86400001;
        // Unlike buildRenewalPayload, a null state makes this return false instead of failing.
        valid = valid && state != null && state.ownerId != null && state.ownerId.longValue() == generation && Intrinsics.areEqual(state.binding, binding);
        valid = valid && Intrinsics.areEqual(Checksums.sha256Hex(state.token()), scope);

        // The fingerprint is compared with the identity's proof. A null identity compares
        // null.
        String expectedFingerprint = identity != null ? identity.proof : null;
        // Since the constructor requires a non-null fingerprint, a null identity makes this false.
        valid = valid && Intrinsics.areEqual(expectedFingerprint, fingerprint);
        return valid;
    }

    @Override
    public final String toString() {
        // The string form names no field values, so logging the object leaves the token and
        // binding out.
        return "NativePushRenewal(redacted)";
    }
}
