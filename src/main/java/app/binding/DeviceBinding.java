package app.binding;

import app.adapters.Account;
import app.push.NativePushIdentity;
import app.push.NativePushPreferences;
import app.sets.SetFactory;
import app.util.AppUtils;
import app.util.Checksums;

import io.sentry.CodecAdapter;
import io.sentry.flutter.FlutterAction;

import java.security.SecureRandom;
import java.util.Map;

/**
 * The native-push consent core behind the welriza/native-push consent methods. At most one
 * enrollment ticket is open; it stays valid while the session nonce it was issued under is
 * unchanged.
 */
public final class DeviceBinding {
    public final CodecAdapter store;
    public final FlutterAction nonceSupplier;
    public volatile Account ticket;
    // sha256 of the session nonce when the ticket was issued.
    public volatile String ticketNonceHash;

    public DeviceBinding(CodecAdapter store, FlutterAction nonceSupplier) {
        this.store = store;
        this.nonceSupplier = nonceSupplier;
    }

    /**
     * Opens a ticket for {enrollment_id, preferences, owner_id} with the stored or a new device
     * identity.
     */
    public synchronized Account token(Map<?, ?> arguments) {
        Object enrollmentId = arguments.get("enrollment_id");
        if (!(enrollmentId instanceof String) || ((String) enrollmentId).isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        NativePushPreferences preferences = preferences(arguments);
        long ownerId = ownerId(arguments);
        Object nonce = nonceSupplier.invoke();
        if (!(nonce instanceof String)) {
            throw new IllegalStateException("No session");
        }
        BindingState stored = store.loadState();
        NativePushIdentity identity = stored != null ? stored.identity : new NativePushIdentity(randomHex(16), 0, randomHex(32));
        // A binding held for the same owner is updated; anything else registers anew.
        boolean update = stored != null && stored.binding != null && stored.ownerId != null && stored.ownerId == ownerId;
        Account account = new Account(new BindingState(ownerId, update ? stored.binding : null, identity, preferences, null,
                update ? "update" : "register", (String) enrollmentId));
        ticket = account;
        ticketNonceHash = Checksums.sha256Hex((String) nonce);
        return account;
    }

    public synchronized boolean isActive(Account account) {
        if (ticket != account || account == null) {
            return false;
        }
        Object nonce = nonceSupplier.invoke();
        return nonce instanceof String && Checksums.sha256Hex((String) nonce).equals(ticketNonceHash);
    }

    public synchronized void clearTicket() {
        ticket = null;
        ticketNonceHash = null;
    }

    /**
     * Saves {enrollment_id, binding, owner_id, preferences, token} for the open ticket.
     */
    public synchronized Object confirm(Map<?, ?> arguments) {
        Account account = ticket;
        if (account == null || !isActive(account)) {
            return false;
        }
        BindingState issued = (BindingState) account.state;
        Object binding = arguments.get("binding");
        Object token = arguments.get("token");
        if (!issued.enrollmentId.equals(arguments.get("enrollment_id")) || issued.ownerId != ownerId(arguments)
                || !SetFactory.hasValidFormat(64, binding instanceof String ? (String) binding : null) || !(token instanceof String)) {
            return false;
        }
        store.save(new BindingState(issued.ownerId, (String) binding, issued.identity, preferences(arguments), (String) token));
        clearTicket();
        return true;
    }

    /**
     * True when a binding is stored for {owner_id}.
     */
    public synchronized boolean status(Map<?, ?> arguments) {
        return registered(ownerId(arguments)) != null;
    }

    /**
     * The stored preferences of {owner_id}'s binding, or null without one.
     */
    public synchronized Object settings(Map<?, ?> arguments) {
        BindingState state = registered(ownerId(arguments));
        return state == null ? null : AppUtils.toPreferenceMap(state.preferences);
    }

    /**
     * Stores new preferences for the stored {binding}; null when that binding is not the stored one.
     */
    public synchronized BindingState confirmPreferences(Map<?, ?> arguments) {
        NativePushPreferences preferences = preferences(arguments);
        BindingState state = store.loadState();
        if (state == null || state.binding == null || !state.binding.equals(arguments.get("binding"))) {
            return null;
        }
        BindingState updated = new BindingState(state.ownerId, state.binding, state.identity, preferences, state.token());
        store.save(updated);
        return updated;
    }

    /**
     * Drops the stored binding; the device identity stays for the next enrollment.
     */
    public synchronized Object pause(Map<?, ?> arguments) {
        store.clearConsent();
        return true;
    }

    public synchronized void cancel(Map<?, ?> arguments) {
        clearTicket();
    }

    private BindingState registered(long ownerId) {
        BindingState state = store.loadState();
        return state != null && state.binding != null && state.ownerId != null && state.ownerId == ownerId ? state : null;
    }

    /**
     * owner_id as an Int or Long in [1, 2^53).
     */
    private static long ownerId(Map<?, ?> arguments) {
        Object value = arguments.get("owner_id");
        if ((value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= 1
                && ((Number) value).longValue() < 9007199254740992L) {
            return ((Number) value).longValue();
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * preferences as exactly the three Boolean keys of AppUtils.toPreferenceMap.
     */
    private static NativePushPreferences preferences(Map<?, ?> arguments) {
        Object value = arguments.get("preferences");
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Map<?, ?> map = (Map<?, ?>) value;
        NativePushPreferences preferences = new NativePushPreferences(Boolean.TRUE.equals(map.get("subscription_expiry")),
                Boolean.TRUE.equals(map.get("new_episode")), Boolean.TRUE.equals(map.get("person_release")));
        if (!AppUtils.toPreferenceMap(preferences).equals(map)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return preferences;
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
