// Stand-in for an AndroidX lifecycle runnable (R8 name x); compile-only.
package androidx.lifecycle;

public class x implements Runnable {
    public x(int kind, Object target) {
    }

    @Override
    public void run() {
    }
}
