// Stand-in for media3 NetworkTypeObserver listener relay (R8-renamed); compile-only.
package net;

import java.lang.ref.WeakReference;

public class NetworkTypeRelay {
    public WeakReference<Object> listenerRef;
    public Observer observer;

    public static class Observer {
        public int currentType() {
            return 0;
        }
    }
}
