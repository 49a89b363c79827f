// Stand-in for media3's Cue (R8 name y0.b_2); only its text.
package y0;

public final class b_2 {
    /** Text, or null. */
    public final CharSequence a;

    public b_2(CharSequence a) {
        this.a = a;
    }
}
