// Stand-in for media3's ListenerSet.ListenerHolder (R8 name r1.c_2).
package r1;

public final class c_2 {
    /** The listener. */
    public final Object b;
    /** Released. */
    public boolean c;

    public c_2(Object b) {
        this.b = b;
    }
}
