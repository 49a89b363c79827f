// Stand-in for io.flutter.embedding.engine.renderer.FlutterRenderer (R8 name k_2): e() = createSurfaceTexture,
// a/g = add/removeIsDisplayingFlutterUiListener.
package io.flutter.embedding.engine.renderer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class k_2 {
    private long nextId = 1;
    private final Map<Long, h_2> entries = new LinkedHashMap<>();
    private final Set<Object> listeners = new LinkedHashSet<>();

    /** A new texture entry; ids count 1, 2, ... */
    public synchronized h_2 e() {
        h_2 entry = new h_2(this, nextId++);
        entries.put(entry.a, entry);
        return entry;
    }

    /**
     * Listeners are only stored and never called, whereas Flutter's renderer notifies them when
     * the UI is displayed.
     */
    public synchronized void a(Object listener) {
        listeners.add(listener);
    }

    public synchronized void g(Object listener) {
        listeners.remove(listener);
    }

    synchronized void released(h_2 entry) {
        entries.remove(entry.a);
    }
}
