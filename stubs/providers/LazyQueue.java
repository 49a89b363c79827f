// Stand-in for Firebase LazySet (R8-renamed); compile-only.
package providers;

import java.util.Collection;

public class LazyQueue {
    public Collection<Object> values;
    public Collection<Object> pending;
}
