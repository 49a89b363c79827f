// Stand-in for media3's MediaMetadata (R8 name w0.a0_2).
package w0;

public final class a0_2 {
    /** The empty metadata. */
    public static final a0_2 B = new a0_2();

    private a0_2() {
    }
}
