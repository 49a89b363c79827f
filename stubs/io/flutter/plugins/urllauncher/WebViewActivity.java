// Stand-in for url_launcher_android's io.flutter.plugins.urllauncher.WebViewActivity (nothing starts it).
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.webkit.WebView;

public class WebViewActivity extends Activity {
    public WebView l;
}
