// Stand-in for media3's CueGroup (R8 name y0.c_2).
package y0;

public final class c_2 {
    /** The empty cue group. */
    public static final c_2 b = new c_2(k5.v0_2.n);

    /** Cues (y0.b_2). */
    public final k5.g0_2 a;

    public c_2(k5.g0_2 a) {
        this.a = a;
    }
}
