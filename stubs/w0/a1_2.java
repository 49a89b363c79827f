// Stand-in for media3's VideoSize (R8 name w0.a1_2).
package w0;

public final class a1_2 {
    /** Width. */
    public final int a;
    /** Height. */
    public final int b;
    /** Pixel width/height ratio. */
    public final float c;

    public a1_2(int a, int b, float c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
