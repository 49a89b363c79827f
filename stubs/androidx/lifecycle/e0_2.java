// Stand-in for a posted-task lambda (R8 name androidx.lifecycle.e0_2); here it does nothing.
package androidx.lifecycle;

public final class e0_2 implements Runnable {
    public final int kind;
    public final Object target;

    public e0_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
    }
}
