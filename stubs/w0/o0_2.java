// Stand-in for a media3 internal holder (R8 name w0.o0_2); compile-only.
package w0;

public final class o0_2 {
    public o0_2() {
    }
}
