package io.sentry;

import app.binding.BindingState;
import app.prefs.EncryptedPrefs;
import app.push.NativePushIdentity;
import app.push.NativePushPreferences;
import app.sets.SetFactory;

import java.util.regex.Pattern;

/**
 * The native-push consent store, one value under "state" (at most 512 characters):
 * 1|ownerId|binding|deviceId|deviceSecret|preferenceBits|token. ownerId, binding and token are
 * empty when absent; preferenceBits is 0-7 (1 subscription expiry, 2 new episode, 4 person
 * release). A malformed value throws IllegalArgumentException.
 */
public final class CodecAdapter {
    private static final Pattern OWNER_ID = Pattern.compile("[1-9][0-9]{0,15}");

    public final EncryptedPrefs prefs;

    public CodecAdapter(EncryptedPrefs prefs) {
        this.prefs = prefs;
    }

    public BindingState loadState() {
        String stored = prefs.read("state");
        if (stored == null) {
            return null;
        }
        // The token is last, so a limit of 7 keeps any '|' inside it.
        String[] fields = stored.split("\\|", 7);
        if (fields.length != 7 || !fields[0].equals("1")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Long ownerId = null;
        if (!fields[1].isEmpty()) {
            if (!OWNER_ID.matcher(fields[1]).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            ownerId = Long.parseLong(fields[1]);
            if (ownerId >= 9007199254740992L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        String binding = fields[2].isEmpty() ? null : fields[2];
        if (binding != null && !SetFactory.hasValidFormat(64, binding)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Kind 0 checks the 32-hex id and the 64-hex secret.
        NativePushIdentity identity = new NativePushIdentity(fields[3], 0, fields[4]);
        if (fields[5].length() != 1 || fields[5].charAt(0) < '0' || fields[5].charAt(0) > '7') {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int bits = fields[5].charAt(0) - '0';
        NativePushPreferences preferences = new NativePushPreferences((bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0);
        String token = fields[6].isEmpty() ? null : fields[6];
        return new BindingState(ownerId, binding, identity, preferences, token);
    }

    public void save(BindingState state) {
        NativePushIdentity identity = state.identity;
        NativePushPreferences preferences = state.preferences;
        int bits = (preferences.subscriptionExpiry ? 1 : 0) | (preferences.newEpisode ? 2 : 0) | (preferences.personRelease ? 4 : 0);
        String token = state.token();
        prefs.write("state", "1|" + (state.ownerId == null ? "" : state.ownerId.toString()) + "|"
                + (state.binding == null ? "" : state.binding) + "|" + identity.deviceId + "|" + identity.proof + "|"
                + bits + "|" + (token == null ? "" : token));
    }

    /**
     * Drops the binding, owner, preferences and token but keeps the device identity, so a later
     * enrollment reuses it. A malformed stored value throws; the caller then clears the file.
     */
    public void clearConsent() {
        BindingState state = loadState();
        if (state == null) {
            return;
        }
        save(new BindingState(null, null, state.identity, NativePushPreferences.NONE, null));
    }
}
