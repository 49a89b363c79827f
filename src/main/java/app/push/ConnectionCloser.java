/*
 * Runnable that closes one HttpURLConnection, so a disconnect can be handed to an executor or
 * handler instead of being run inline. A Throwable from disconnect is logged through ErrorLog and
 * never escapes run, so a failed close does not kill the thread running it.
 */
package app.push;

import java.net.HttpURLConnection;

import app.errors.ErrorLog;

public final class ConnectionCloser implements Runnable {
    public final int kind;
    public final HttpURLConnection connection;

    public ConnectionCloser(NativeDownloadManager nativeDownloadManager, HttpURLConnection httpURLConnection, int i) {
        this.kind = i;
        this.connection = httpURLConnection;
    }

    @Override
    public final void run() {
        // Every kind value, including any outside 0 and 1, reaches the same disconnect-and-log
        // code, so kind does not change what run does.
        switch (this.kind) {
            case 0:
                {
                    HttpURLConnection httpURLConnection = this.connection;
                    try {
                        httpURLConnection.disconnect();
                    } catch (Throwable th) {
                        ErrorLog.log(th);
                    }
                    return;
                }
            case 1:
                {
                    HttpURLConnection httpURLConnection2 = this.connection;
                    try {
                        httpURLConnection2.disconnect();
                    } catch (Throwable th2) {
                        ErrorLog.log(th2);
                    }
                    return;
                }
            default:
                {
                    HttpURLConnection httpURLConnection3 = this.connection;
                    try {
                        httpURLConnection3.disconnect();
                    } catch (Throwable th3) {
                        ErrorLog.log(th3);
                    }
                    return;
                }
        }
    }
}
