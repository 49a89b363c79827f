// Stand-in for Flutter FlutterView key-event fields (R8-renamed); compile-only.
package app.keyboard;

import android.view.View;

import io.flutter.plugin.editing.TextInputPlugin;

public class KeyEventView implements KeyEventTarget {
    public TextInputPlugin textInputPlugin;
    public View rootView;
}
