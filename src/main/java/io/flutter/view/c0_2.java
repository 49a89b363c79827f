package io.flutter.view;

/**
 * The stored renewal record: c = binding, b = sequence epoch, d = hash of the token the renewal
 * replaces, e = the pending RenewalRequest or null.
 */
public final class c0_2 {
    public final String c;
    public final long b;
    public final String d;
    public final Object e;

    public c0_2(String c, long b, String d, Object e) {
        this.c = c;
        this.b = b;
        this.d = d;
        this.e = e;
    }
}
