/*
 * Runnable that posts a WebViewHost action to another thread: value 0 sends an "error" event, and
 * every other value, including 1, 2 and any negative, calls processNextPermission.
 */
package app.push;

public final class ErrorRunner implements Runnable {
    public final int value;
    public final WebViewHost listener;

    public ErrorRunner(WebViewHost webViewHost, int i) {
        this.value = i;
        this.listener = webViewHost;
    }

    @Override
    public final void run() {
        switch (this.value) {
            case 0:
                this.listener.sendEvent("error");
                break;
            case 1:
                this.listener.processNextPermission();
                break;
            case 2:
                this.listener.processNextPermission();
                break;
            default:
                this.listener.processNextPermission();
                break;
        }
    }
}
