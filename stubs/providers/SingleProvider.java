// Stand-in for Firebase OptionalProvider (R8-renamed); compile-only.
package providers;

public class SingleProvider {
    public static final Object UNSET = new Object();
    public Object delegate = UNSET;
    public Handler handler;

    /** Waits for the provider and is handed it once provide() sets it. */
    public interface Handler {
        void handle(Object provider);
    }
}
