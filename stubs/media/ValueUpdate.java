// Stand-in for a media3 value-update runnable (R8-renamed); compile-only.
package media;

public class ValueUpdate implements Runnable {
    public ValueUpdate(Object holder, Object value, int kind) {
    }

    @Override
    public void run() {
    }
}
