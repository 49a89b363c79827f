/*
 * Releases one HTTP connection when invoked. Under the owner's lock, it removes the key from the
 * owner's connection map only if that key still maps to this exact connection object. It then
 * disconnects outside the lock and returns Unit.
 */
package app.push;

import java.net.HttpURLConnection;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ConnectionReleaser implements Function0 {
    public final NativeDownloadManager owner;
    public final HttpURLConnection connection;
    public final String key;

    public ConnectionReleaser(NativeDownloadManager owner, HttpURLConnection connection, String key) {
        this.owner = owner;
        this.connection = connection;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        NativeDownloadManager nativeDownloadManager = this.owner;
        HttpURLConnection httpURLConnection = this.connection;
        String str = this.key;
        synchronized (nativeDownloadManager) {
            // The identity check stops a stale releaser from removing a newer connection
            // registered under the same key.
            if (nativeDownloadManager.connections.get(str) == httpURLConnection) {
                nativeDownloadManager.connections.remove(str);
            }
        }
        httpURLConnection.disconnect();
        return Unit.INSTANCE;
    }
}
