/*
 * Download listener that starts no download; every download a page triggers is reported to the
 * WebViewHost as an "error" event instead.
 */
package app.push;

import android.webkit.DownloadListener;

public final class DownloadErrorListener implements DownloadListener {

    public final WebViewHost listener;

    public DownloadErrorListener(WebViewHost listener) {
        this.listener = listener;
    }

    @Override
    public final void onDownloadStart(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {
        listener.sendEvent("error");
    }
}
