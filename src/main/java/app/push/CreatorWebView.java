/*
 * Flutter platform view wrapping a locked-down WebView that shows the bundled creator page, with a
 * per-view MethodChannel for Dart calls. The constructor sets the WebView settings, blocks
 * downloads and new windows, and installs the client and the channel handler. setActive then
 * blanks and pauses the page or reloads the host page, and dispose tears everything down once and
 * reports back through the supplied callback.
 */
package app.push;

import android.graphics.Color;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.browser.DelegatingWebViewClient;

import app.callbacks.DispatchCallback;

import app.notifications.NotificationChannels;

import com.welriza.welriza_app.MainActivity;

import io.flutter.embedding.android.FlutterFragmentActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayInputStream;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CreatorWebView implements PlatformView {
    /**
     * Set once by dispose; after that, dispose and setActive do nothing.
     */
    public boolean disposed;
    /**
     * setActive reloads host.html on reactivation only while this is true.
     */
    public boolean hostReady;
    public final FlutterFragmentActivity activity;
    public final DispatchCallback onDisposed;
    public final MethodChannel channel;
    public final WebView webView;
    public boolean active;

    public CreatorWebView(MainActivity activity, BinaryMessenger messenger, int viewId, DispatchCallback onDisposed) {
        this.activity = activity;
        this.onDisposed = onDisposed;
        // The channel name carries the view id, so several views keep separate channels.
        channel = new MethodChannel(messenger, "welriza/creator/" + viewId);
        webView = new WebView(activity);
        active = true;
        webView.setBackgroundColor(Color.rgb(2, 5, 13));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 1 is WebSettings.MIXED_CONTENT_NEVER_ALLOW: an https page never loads http subresources.
        settings.setMixedContentMode(1);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannels.applyApi26Settings(settings);
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setDownloadListener(new NoOpDownloadListener());
        webView.setWebChromeClient(new SafeChromeClient());
        webView.setWebViewClient(new DelegatingWebViewClient(1, this));
        channel.setMethodCallHandler(new ChannelDispatcher(21, this));
    }

    /**
     * Empty 403 response with no-store caching, for requests the view refuses to serve.
     */
    public static final WebResourceResponse blockedResponse(CreatorWebView view) {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                MapsKt.mapOf(new Pair("Cache-Control", "no-store")),
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // The handler is removed first, so no Dart call reaches a view that is being destroyed.
        channel.setMethodCallHandler(null);
        WebView view = this.webView;
        view.stopLoading();
        // Navigating to about:blank unloads the page before the view is paused and destroyed.
        view.loadUrl("about:blank");
        view.onPause();
        view.destroy();
        onDisposed.invoke(this);
    }

    @Override
    public final WebView getView() {
        return webView;
    }

    // Reloads the host page when reactivated; blanks and pauses the view when deactivated.
    public final void setActive(boolean value) {
        // A repeated call with the same value is a no-op.
        if (!disposed && this.active != value) {
            this.active = value;
            WebView view = this.webView;
            if (value) {
                // Reactivating before hostReady only flips the flag; the view stays blank and
                // paused.
                if (hostReady) {
                    view.onResume();
                    view.loadUrl("https://appassets.androidplatform.net/creator-signature/host.html");
                    return;
                }
            } else {
                view.stopLoading();
                view.loadUrl("about:blank");
                view.onPause();
            }
        }
    }
}
