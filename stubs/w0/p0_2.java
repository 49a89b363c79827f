// Stand-in for media3's Timeline (R8 name w0.p0_2); the plain one is empty.
package w0;

public class p0_2 {
    /** isEmpty. */
    public boolean p() {
        return o() == 0;
    }

    /** getWindowCount. */
    public int o() {
        return 0;
    }
}
