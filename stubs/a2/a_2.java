// Stand-in for media3's player event lambdas (R8 name a2.a_2); no listener method matches these kinds.
package a2;

public final class a_2 implements z0.ListenerSet.Event<w0.i0_2> {
    public final int kind;
    public final Object value;

    public a_2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void invoke(w0.i0_2 listener) {
    }
}
