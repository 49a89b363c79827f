// Stand-in for media3's PlaybackParameters (R8 name w0.g0_2).
package w0;

public final class g0_2 {
    /** Speed. */
    public final float a;
    /** Pitch. */
    public final float b;

    /**
     * Unlike media3, accepts a speed or pitch of zero or below.
     */
    public g0_2(float a, float b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof g0_2)) return false;
        g0_2 that = (g0_2) other;
        return Float.compare(a, that.a) == 0 && Float.compare(b, that.b) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(a) + Float.floatToIntBits(b);
    }
}
