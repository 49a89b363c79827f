// Stand-in for androidx.core.view.WindowInsetsControllerCompat.Impl35 (R8 name e0.l1_2).
package e0;

import android.view.Window;

public class l1_2 extends j1_2 {
    public l1_2(Window window, androidx.lifecycle.h0_2 keyboard, int kind) {
        super(window, keyboard, kind);
    }
}
