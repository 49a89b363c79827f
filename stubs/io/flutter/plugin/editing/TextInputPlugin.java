// Stand-in for io.flutter.plugin.editing.TextInputPlugin (Flutter embedding; R8 fields b = imm, j = lastInputConnection).
package io.flutter.plugin.editing;

import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class TextInputPlugin {
    public InputMethodManager b;
    public InputConnection j;
}
