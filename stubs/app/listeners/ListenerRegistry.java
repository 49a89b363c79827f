// Stand-in for an androidx.window listener registry (R8-renamed); compile-only.
package app.listeners;

import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {
    public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();
}
