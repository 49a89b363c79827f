/*
 * WebChromeClient that answers each capability request at once with a refusal. Pages therefore
 * never see a prompt and never wait on an unanswered callback.
 */
package app.push;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import kotlin.jvm.internal.Intrinsics;

/** Denies geolocation and permission requests and cancels every file chooser. */
public final class SafeChromeClient extends WebChromeClient {
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Passing retain=false means the refusal is not remembered, so a later request from the
        // same origin reaches this method again.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Intrinsics.checkNotNullParameter(permissionRequest, "request");
        // deny() refuses all resources named in the request.
        permissionRequest.deny();
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(valueCallback, "callback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "params");
        // Passing null reports that no file was chosen. Returning true tells the WebView that this
        // callback has been handled, which it has just been.
        valueCallback.onReceiveValue(null);
        return true;
    }
}
