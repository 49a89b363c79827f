// Stand-in for media3's player event lambdas (R8 name a2.d_2); no listener method matches these kinds.
package a2;

public final class d_2 implements z0.ListenerSet.Event<w0.i0_2> {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(w0.i0_2 listener) {
    }
}
