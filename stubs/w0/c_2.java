// Stand-in for media3's AudioAttributes (R8 name w0.c_2).
package w0;

public final class c_2 {
    /** Usage. */
    public final int a;

    public c_2(int a) {
        this.a = a;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof c_2 && ((c_2) other).a == a;
    }

    @Override
    public int hashCode() {
        return a;
    }
}
