/*
 * Receives strings from a web message port and hands each one to the WebViewHost on its WebView's
 * thread.
 */
package app.push;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import app.push.tasks.PushDispatchTask;
import kotlin.jvm.internal.Intrinsics;

public final class MessagePortCallback extends WebMessagePort.WebMessageCallback {
    public final WebViewHost listener;

    public MessagePortCallback(WebViewHost webViewHost) {
        this.listener = webViewHost;
    }

    @Override
    public final void onMessage(WebMessagePort webMessagePort, WebMessage webMessage) {
        Intrinsics.checkNotNullParameter(webMessagePort, "port");
        Intrinsics.checkNotNullParameter(webMessage, "message");
        String data = webMessage.getData();
        // Null messages and messages over 512 chars are dropped without any reply.
        if (data == null || data.length() > 512) {
            return;
        }
        WebViewHost webViewHost = this.listener;
        // post queues the task on the WebView's UI thread instead of handling it inside the
        // callback.
        webViewHost.webView.post(new PushDispatchTask(webViewHost, 10, data));
    }
}
