// Stand-in for media3's ListenerSet (R8 package z0; the class name is never spelled by the app).
package z0;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerSet<T> {

    /** One event handed to every listener. */
    public interface Event<T> {
        void invoke(T listener);
    }

    /** The listener holders (r1.c_2); a released holder gets no more events. */
    public final CopyOnWriteArrayList<r1.c_2> k = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();

    /** Adds a listener. */
    public void a(T listener) {
        k.add(new r1.c_2(listener));
    }

    /** Queues an event; b() sends it. */
    public void c(int eventFlag, Event<T> event) {
        for (r1.c_2 holder : k) {
            queued.add(() -> {
                if (!holder.c) {
                    @SuppressWarnings("unchecked")
                    T listener = (T) holder.b;
                    event.invoke(listener);
                }
            });
        }
    }

    /** Sends the queued events. */
    public void b() {
        Runnable next;
        while ((next = queued.poll()) != null) {
            next.run();
        }
    }

    /** Queues and sends one event. */
    public void e(int eventFlag, Event<T> event) {
        c(eventFlag, event);
        b();
    }

    /** Releases every listener. */
    public void d() {
        for (r1.c_2 holder : k) {
            holder.c = true;
        }
        k.clear();
        queued.clear();
    }
}
