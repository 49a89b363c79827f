// Stand-in for androidx.core.view.SoftwareKeyboardControllerCompat (R8 name androidx.lifecycle.h0_2).
package androidx.lifecycle;

import android.view.View;

public final class h0_2 {
    public final View view;

    public h0_2(View view) {
        this.view = view;
    }
}
