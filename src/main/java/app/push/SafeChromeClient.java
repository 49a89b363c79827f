package app.push;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Denies geolocation and permission requests and cancels every file chooser. */
public final class SafeChromeClient extends WebChromeClient {
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        c8.i_2.e("origin", origin);
        c8.i_2.e("callback", callback);
        // Denies without retaining the choice, so each later request is denied again here.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        c8.i_2.e("request", permissionRequest);
        permissionRequest.deny();
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        c8.i_2.e("view", webView);
        c8.i_2.e("callback", valueCallback);
        c8.i_2.e("params", fileChooserParams);
        // Returning true claims the chooser, which obliges a callback; null cancels it.
        valueCallback.onReceiveValue(null);
        return true;
    }
}
