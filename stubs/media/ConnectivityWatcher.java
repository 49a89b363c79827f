// Stand-in for media3 NetworkTypeObserver (R8-renamed); compile-only.
package media;

import java.util.concurrent.Executor;

public class ConnectivityWatcher {
    public Executor executor;

    public void report(int networkType) {
    }
}
