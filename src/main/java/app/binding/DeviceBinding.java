package app.binding;

import app.adapters.Account;

import io.sentry.CodecAdapter;
import io.sentry.flutter.FlutterAction;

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
        throw new UnsupportedOperationException("issue 6");
    }

    public synchronized boolean isActive(Account account) {
        if (ticket != account || account == null) {
            return false;
        }
        Object nonce = nonceSupplier.invoke();
        return nonce instanceof String && x0.d_2.R((String) nonce).equals(ticketNonceHash);
    }

    public synchronized void clearTicket() {
        ticket = null;
        ticketNonceHash = null;
    }

    /**
     * Saves {enrollment_id, binding, owner_id, preferences, token} for the open ticket.
     */
    public synchronized Object confirm(Map<?, ?> arguments) {
        throw new UnsupportedOperationException("issue 6");
    }

    public synchronized boolean status(Map<?, ?> arguments) {
        throw new UnsupportedOperationException("issue 6");
    }

    public synchronized Object settings(Map<?, ?> arguments) {
        throw new UnsupportedOperationException("issue 6");
    }

    public synchronized BindingState confirmPreferences(Map<?, ?> arguments) {
        throw new UnsupportedOperationException("issue 6");
    }

    public synchronized Object pause(Map<?, ?> arguments) {
        throw new UnsupportedOperationException("issue 6");
    }

    public synchronized void cancel(Map<?, ?> arguments) {
        clearTicket();
    }
}
