// Stand-in for a media3 internal holder (R8 name z0.q_2); compile-only.
package z0;

public final class q_2 {
    public final Object a;

    public q_2(Object a) {
        this.a = a;
    }

    public q_2(int capacity) {
        this.a = new Object[capacity];
    }
}
