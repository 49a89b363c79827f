package app.manager;

import android.content.Context;

import app.push.NativeDownloadManager;

/**
 * Hands out the one NativeDownloadManager of the process, built from the application context on
 * first use.
 */
public final class ManagerProvider {

    public final NativeDownloadManager getInstance(Context context) {
        NativeDownloadManager manager = NativeDownloadManager.instance;
        if (manager != null) {
            return manager;
        }
        synchronized (this) {
            manager = NativeDownloadManager.instance;
            if (manager == null) {
                manager = new NativeDownloadManager(context.getApplicationContext());
                NativeDownloadManager.instance = manager;
            }
            return manager;
        }
    }
}
