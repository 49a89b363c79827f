/*
 * DownloadListener whose onDownloadStart has an empty body, so download requests it receives from
 * a WebView are ignored.
 */
package app.push;

import android.webkit.DownloadListener;

public final class NoOpDownloadListener implements DownloadListener {
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }
}
