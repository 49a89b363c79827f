// Stand-in for media3's analytics listener of the player (R8 name e1.g_2).
package e1;

public final class g_2 {
    /** Its handler; release() posts the listener's release there. */
    public final z0.u_2 h;
    /** Seek-start reported. */
    public boolean i;

    public g_2(z0.u_2 h) {
        this.h = h;
    }

    public a_2 F() {
        return new a_2();
    }

    public void K(a_2 eventTime, int eventFlag, c_2 event) {
    }
}
