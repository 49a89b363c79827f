// Stand-in for Firebase OptionalProvider (R8-renamed); compile-only.
package providers;

public class SingleProvider {
    public static final Object UNSET = new Object();
    public Object delegate = UNSET;
    public Object handler;
}
