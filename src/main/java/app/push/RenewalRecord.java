package app.push;

/**
 * The stored renewal record: the binding, the sequence epoch, the hash of the token the renewal
 * replaces, and the pending RenewalRequest or null.
 */
public final class RenewalRecord {
    public final String binding;
    public final long epoch;
    public final String tokenHash;
    public final RenewalRequest renewal;

    public RenewalRecord(String binding, long epoch, String tokenHash, RenewalRequest renewal) {
        this.binding = binding;
        this.epoch = epoch;
        this.tokenHash = tokenHash;
        this.renewal = renewal;
    }
}
