// Stand-in for io.flutter.plugin.editing.InputConnectionAdaptor (Flutter embedding; R8 names d = editable, e = editorInfo,
// d(..)/e(..) = handleHorizontalMovement/handleVerticalMovement); compile-only.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

/**
 * Unlike Flutter's adaptor, d and e here always return false and move nothing.
 */
public class InputConnectionAdaptor extends BaseInputConnection {
    public Editable d;
    public EditorInfo e;

    public InputConnectionAdaptor(View view, boolean fullEditor) {
        super(view, fullEditor);
    }

    public boolean d(boolean isLeft, boolean isShiftPressed) {
        return false;
    }

    public boolean e(boolean isUp, boolean isShiftPressed) {
        return false;
    }
}
