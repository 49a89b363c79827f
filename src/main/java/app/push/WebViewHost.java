/*
 * Hosts a WebView as a Flutter platform view and connects it to Dart through a MethodChannel whose
 * name includes the view id. The constructor locks the page down (no file or content access, no
 * third-party cookies, no extra windows) and loads one of three entry URLs chosen from the
 * creation params. Page permission requests wait in requestQueue and are decided one at a time.
 * processNextPermission maps each request to Android permissions and may prompt the user, and
 * finishPermissionRequest grants only audio and video capture, and only while the page is still on
 * entryUrl. Visibility changes pause, resume or flush this flow, and dispose tears everything down
 * once, notifying the page and the owner.
 */
package app.push;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.adapters.MultiTypeAdapter;
import app.browser.DelegatingWebViewClient;
import app.browser.WebViewChromeClient;
import app.notifications.NotificationChannels;

import com.welriza.welriza_app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.sentry.config.ConfigMatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewHost implements PlatformView {
    public final Activity activity;
    public final WebView webView;
    public final MethodChannel methodChannel;
    /**
     * Each callback receives this host as its argument. The result of onPermissionCheck is read as
     * a Boolean that allows or vetoes a system permission prompt, and onClose runs during dispose.
     */
    public final WindowOwnerCallback onAttach;
    public final WindowOwnerCallback onDetach;
    public final WindowOwnerCallback onPermissionCheck;
    public final WindowOwnerCallback onClose;
    /**
     * Its target is an ArrayDeque of page PermissionRequests waiting their turn; dispose and
     * hiding the view deny whatever is still queued.
     */
    public final MultiTypeAdapter requestQueue;
    public final String entryUrl;
    public final String channelName;
    public String initialJson;
    public boolean isReady;
    public boolean isVisible;
    public boolean isClosed;
    /**
     * The one request currently being decided; while it is non-null, processNextPermission starts
     * no other request.
     */
    public PermissionRequest pendingPermission;
    /**
     * A grant decision that onVisibilityChanged applies when the view becomes visible; it is
     * cleared whenever the pending request is finished or denied.
     */
    public Boolean pendingGrant;
    /**
     * Android permissions still missing for the running prompt; an empty list when no prompt is
     * running.
     */
    public Object pendingState;
    /**
     * True while a system permission dialog is outstanding. It blocks new requests and keeps a
     * hide from denying the pending one.
     */
    public boolean isPrompting;
    public PermissionRequest promptRequest;
    public WebMessagePort messagePort;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * System UI flags restored when the fullscreen custom view is left.
     */
    public int savedSystemUiVisibility;
    public ValueCallback fileChooserCallback;

    public WebViewHost(MainActivity activity, BinaryMessenger messenger, int viewId, LinkedHashMap params, WindowOwnerCallback onClose, WindowOwnerCallback onPermissionCheck, WindowOwnerCallback onAttach, WindowOwnerCallback onDetach) {
        this.activity = activity;
        this.onClose = onClose;
        this.onPermissionCheck = onPermissionCheck;
        this.onAttach = onAttach;
        this.onDetach = onDetach;
        this.webView = new WebView(activity);
        this.methodChannel = new MethodChannel(messenger, "welriza/site-party/" + viewId);
        // With no params, the plain v1 entry page is chosen. With params, the presence of
        // "content_id" selects the video index page and its absence the hub-entry page. Permission
        // grants later require the WebView to still be on this URL.
        this.entryUrl = params != null
                ? params.get("content_id") == null
                ? "https://webparty.example/app-entry/web-cinema-video-v1/hub-entry.html"
                : "https://webparty.example/app-entry/web-cinema-video-v1/index.html"
                : "https://webparty.example/app-entry/v1/index.html";
        // A missing or non-String "channel" value becomes the empty string, which is still
        // included in every event and port message.
        Object params2 = params != null ? params.get("channel") : null;
        String value = params2 instanceof String ? (String) params2 : null;
        this.channelName = value == null ? "" : value;
        // The full params map is kept as JSON text until dispose clears it.
        this.initialJson = params != null ? new JSONObject(params).toString() : null;
        this.isVisible = true;
        this.requestQueue = new MultiTypeAdapter(7);
        this.pendingState = CollectionsKt.emptyList();
        this.methodChannel.setMethodCallHandler(new ChannelDispatcher(22, this));
        webView.setBackgroundColor(Color.rgb(7, 17, 30));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(1);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannels.applyApi26Settings(settings);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new DelegatingWebViewClient(2, this));
        webView.setWebChromeClient(new WebViewChromeClient(1, this));
        webView.setDownloadListener(new DownloadErrorListener(this));
        // Only a host created with params loads a page. Without params, no URL is loaded and
        // ErrorRunner(this, 0) is posted to the view's thread instead.
        if (params != null) {
            webView.loadUrl(this.entryUrl);
        } else {
            webView.post(new ErrorRunner(this, 0));
        }
    }

    /**
     * Wraps event in a version-1 JSON envelope carrying the channel name and sends it to Dart as
     * method "event", ignoring any reply. After dispose it does nothing, and a JSONException is
     * rethrown unchecked.
     */
    public final void sendEvent(String event) {
        try {
            if (!this.isClosed) {
                String str = new JSONObject().put("version", 1).put("type", "welriza:site-party").put("channel", this.channelName).put("event", event).toString();
                this.methodChannel.invokeMethod("event", str, null);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void dispose() {
        try {
            // This guard makes a second dispose a no-op.
            if (this.isClosed) {
                return;
            }
            // Leaving fullscreen first restores the activity's system bars before the WebView goes
            // away.
            exitCustomView();
            // The pending request and then every queued one are denied, so the page never waits
            // for an answer; an open file chooser receives null as a cancel.
            PermissionRequest permissionRequest = this.pendingPermission;
            if (permissionRequest != null) {
                permissionRequest.deny();
            }
            this.pendingPermission = null;
            this.pendingGrant = null;
            this.promptRequest = null;
            this.initialJson = null;
            while (true) {
                Object objRemoveFirst = ((ArrayDeque) this.requestQueue.target).pollFirst();
                if (objRemoveFirst == null) {
                    break;
                } else {
                    ((PermissionRequest) objRemoveFirst).deny();
                }
            }
            ValueCallback valueCallback = this.fileChooserCallback;
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
            }
            this.fileChooserCallback = null;
            WebMessagePort webMessagePort = this.messagePort;
            if (webMessagePort != null) {
                // The close message is sent while the port is still open. isClosed is set before
                // onClose, so sendEvent is already silent during that callback.
                String str = new JSONObject().put("type", "welriza:site-party-close").put("channel", this.channelName).toString();
                webMessagePort.postMessage(new WebMessage(str));
            }
            this.isClosed = true;
            this.onClose.invoke(this);
            WebMessagePort webMessagePort2 = this.messagePort;
            if (webMessagePort2 != null) {
                webMessagePort2.close();
            }
            this.messagePort = null;
            // The handler is removed before the WebView is destroyed, so later Dart calls no
            // longer reach this host.
            this.methodChannel.setMethodCallHandler(null);
            WebView webView = this.webView;
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.onPause();
            webView.destroy();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final WebView getView() {
        return this.webView;
    }

    /**
     * Returns false when no fullscreen custom view is showing. Otherwise it detaches the view,
     * restores the saved UI flags, shows the system bars, tells the chrome client's callback the
     * view is hidden, and returns true.
     */
    public final boolean exitCustomView() {
        View view = this.customView;
        if (view == null) {
            return false;
        }
        // customView is cleared first, so hideSystemUi, which requires a custom view, stops hiding
        // the bars from here on.
        this.customView = null;
        ViewParent parent = view.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(view);
        }
        this.activity.getWindow().getDecorView().setSystemUiVisibility(this.savedSystemUiVisibility);
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        insetsController.show(WindowInsetsCompat.Type.systemBars());
        WebChromeClient.CustomViewCallback customViewCallback = this.customViewCallback;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        this.customViewCallback = null;
        return true;
    }

    /**
     * Settles pendingPermission, treating shouldGrant as a wish only. State may have changed since
     * the request was queued, so everything is checked again. Does nothing when no request is
     * pending.
     */
    public final void finishPermissionRequest(boolean shouldGrant) {
        PermissionRequest permissionRequest = this.pendingPermission;
        if (permissionRequest == null) {
            return;
        }
        this.pendingPermission = null;
        this.pendingGrant = null;
        String requestOrigin = permissionRequest.getOrigin().toString();
        String[] resources = permissionRequest.getResources();
        ArrayList requiredPermissions = ConfigMatcher.matchPermission(requestOrigin, ArraysKt.toList(resources));
        WebView webView = this.webView;
        boolean granted = false;
        // A grant needs all of these: the wish, an open and visible host, the WebView still on
        // entryUrl, a non-null permission mapping for the origin and resources, and every mapped
        // Android permission already held. For example, a page that navigated away from entryUrl
        // is denied even when shouldGrant is true.
        if (shouldGrant && !this.isClosed && this.isVisible && Objects.equals(webView.getUrl(), this.entryUrl) && requiredPermissions != null) {
            boolean allGranted = true;
            for (Object permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this.activity, (String) permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // Only camera and microphone capture are granted to the page.
                String[] resources2 = permissionRequest.getResources();
                ArrayList arrayList = new ArrayList();
                // Other requested resources are dropped rather than causing a deny, so a request
                // containing neither capture resource is granted an empty array.
                for (String str : resources2) {
                    if (Objects.equals(str, "android.webkit.resource.AUDIO_CAPTURE") || Objects.equals(str, "android.webkit.resource.VIDEO_CAPTURE")) {
                        arrayList.add(str);
                    }
                }
                permissionRequest.grant((String[]) arrayList.toArray(new String[0]));
                granted = true;
            }
        }
        if (!granted) {
            permissionRequest.deny();
        }
        // Posted after a grant and after a deny alike.
        webView.post(new ErrorRunner(this, 1));
    }

    public final void processNextPermission() {
        // Starts at most one request, and only while the host is open and visible, nothing is
        // pending and no prompt is running.
        if (this.isClosed || !this.isVisible || this.pendingPermission != null || this.isPrompting) {
            return;
        }
        Object objRemoveFirst = ((ArrayDeque) this.requestQueue.target).pollFirst();
        if (objRemoveFirst != null) {
            PermissionRequest permissionRequest = (PermissionRequest) objRemoveFirst;
            String requestOrigin = permissionRequest.getOrigin().toString();
            String[] resources = permissionRequest.getResources();
            ArrayList requiredPermissions = ConfigMatcher.matchPermission(requestOrigin, ArraysKt.toList(resources));
            WebView webView = this.webView;
            // A request made while the WebView is off entryUrl, or one the matcher maps to null,
            // is denied at once and never becomes pending.
            if (!Objects.equals(webView.getUrl(), this.entryUrl) || requiredPermissions == null) {
                permissionRequest.deny();
                webView.post(new ErrorRunner(this, 2));
                return;
            }
            this.pendingPermission = permissionRequest;
            ArrayList missingPermissions = new ArrayList();
            for (Object obj : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this.activity, (String) obj) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(obj);
                }
            }
            // When nothing is missing, the request is granted at once. Otherwise onPermissionCheck
            // can veto the system prompt, and a veto denies the request.
            if (missingPermissions.isEmpty()) {
                finishPermissionRequest(true);
                return;
            }
            if (!((Boolean) this.onPermissionCheck.invoke(this)).booleanValue()) {
                finishPermissionRequest(false);
                return;
            }
            // Prompt state is recorded before requestPermissions is called.
            this.promptRequest = permissionRequest;
            this.isPrompting = true;
            this.pendingState = missingPermissions;
            try {
                ActivityCompat.requestPermissions(this.activity, (String[]) missingPermissions.toArray(new String[0]), 20051);
            } catch (Exception e) {
                // If launching the prompt throws, the prompt state is reset and the request is
                // denied, so it is not left pending forever.
                this.isPrompting = false;
                this.promptRequest = null;
                this.pendingState = CollectionsKt.emptyList();
                finishPermissionRequest(false);
            }
        }
    }

    public final void hideSystemUi() {
        // Hides the system bars only while a fullscreen custom view is showing on an open, visible
        // host; a swipe brings them back for a moment.
        if (this.isClosed || !this.isVisible || this.customView == null) {
            return;
        }
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    public final void onVisibilityChanged(boolean visible) {
        try {
            this.isVisible = visible;
            if (this.isClosed) {
                return;
            }
            WebView webView = this.webView;
            // Becoming visible resumes the WebView, hides the bars again for a fullscreen custom
            // view, applies a grant decision that was waiting for visibility, and starts the next
            // queued request.
            if (visible) {
                webView.onResume();
                hideSystemUi();
                Boolean bool = this.pendingGrant;
                if (bool != null) {
                    finishPermissionRequest(bool.booleanValue());
                }
                processNextPermission();
                return;
            }
            // A hide during an outstanding system prompt changes nothing else: the WebView keeps
            // running, and the pending and queued requests survive.
            if (this.isPrompting) {
                return;
            }
            if (!this.isPrompting) {
                // On any other hide, the pending request and every queued one are denied, the page
                // is told through the message port that it is suspended, and the WebView is
                // paused.
                PermissionRequest permissionRequest = this.pendingPermission;
                if (permissionRequest != null) {
                    permissionRequest.deny();
                }
                this.pendingPermission = null;
                this.pendingGrant = null;
            }
            while (true) {
                Object objRemoveFirst = ((ArrayDeque) this.requestQueue.target).pollFirst();
                if (objRemoveFirst == null) {
                    WebMessagePort webMessagePort = this.messagePort;
                    if (webMessagePort != null) {
                        String str = new JSONObject().put("type", "welriza:site-party-suspend").put("channel", this.channelName).toString();
                        webMessagePort.postMessage(new WebMessage(str));
                    }
                    webView.onPause();
                    return;
                }
                ((PermissionRequest) objRemoveFirst).deny();
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
