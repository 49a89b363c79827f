// Stand-in for media3 NetworkTypeObserver receiver (R8-renamed); compile-only.
package app.replay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkProbe extends BroadcastReceiver {
    public final Object watcher;

    public NetworkProbe(int kind, Object watcher) {
        this.watcher = watcher;
    }

    /**
     * Ignores every broadcast; media3's receiver updates the network type on each one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
