// Stand-in for the owner class literal of a Kotlin function reference (R8 name c8.h_2); empty.
package c8;

public final class h_2 {
    private h_2() {
    }
}
