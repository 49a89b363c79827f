// Stand-in for a media3 posted-task lambda (R8 name b.n_2); compile-only, it does nothing.
package b;

public final class n_2 implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public n_2(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
    }
}
