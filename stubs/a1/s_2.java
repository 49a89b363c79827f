// Stand-in for a media3 internal constant holder (R8 name a1.s_2); compile-only.
package a1;

public final class s_2 {
    public static final Object a = new Object();

    private s_2() {
    }
}
