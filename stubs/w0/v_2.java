// Stand-in for media3's MediaItem.RequestMetadata (R8 name w0.v_2).
package w0;

public final class v_2 {
    /** The empty request metadata. */
    public static final v_2 a = new v_2();

    private v_2() {
    }
}
