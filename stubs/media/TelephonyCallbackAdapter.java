// Stand-in for media3 NetworkTypeObserver display-info callback (R8-renamed); compile-only.
package media;

import android.telephony.TelephonyCallback;

public class TelephonyCallbackAdapter extends TelephonyCallback {
    public final ConnectivityWatcher watcher;

    public TelephonyCallbackAdapter(ConnectivityWatcher watcher) {
        this.watcher = watcher;
    }
}
