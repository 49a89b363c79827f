package app.binding;

import app.push.NativePushIdentity;
import app.push.NativePushPreferences;

/**
 * The native-push consent state, also used as an enrollment ticket's state. ownerId is the
 * profile the binding belongs to, binding the server's 64-hex binding id, identity the kind-0
 * device identity, token the push token the binding was confirmed with. A ticket also carries the
 * operation ("register" or "update") and the enrollment id.
 */
public final class BindingState {
    public final Long ownerId;
    public final String binding;
    public final NativePushIdentity identity;
    public final NativePushPreferences preferences;
    private final String token;
    public final String operation;
    public final String enrollmentId;

    public BindingState(Long ownerId, String binding, NativePushIdentity identity, NativePushPreferences preferences, String token) {
        this(ownerId, binding, identity, preferences, token, null, null);
    }

    public BindingState(Long ownerId, String binding, NativePushIdentity identity, NativePushPreferences preferences, String token, String operation, String enrollmentId) {
        this.ownerId = ownerId;
        this.binding = binding;
        this.identity = identity;
        this.preferences = preferences;
        this.token = token;
        this.operation = operation;
        this.enrollmentId = enrollmentId;
    }

    public String token() {
        return token;
    }

    @Override
    public String toString() {
        // Ids, secrets and the token never reach logs.
        return "NativePushBindingState(redacted)";
    }
}
