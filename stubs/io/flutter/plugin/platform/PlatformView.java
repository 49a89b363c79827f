// Stand-in for io.flutter.plugin.platform.PlatformView (Flutter embedding; R8 name platform.g_2 with b() = dispose, c() = getView).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
