// Stand-in for androidx.core.view.WindowInsetsControllerCompat.Impl26 (R8 name e0.k1_2).
package e0;

import android.view.Window;

public class k1_2 extends j1_2 {
    public k1_2(Window window, androidx.lifecycle.h0_2 keyboard, int kind) {
        super(window, keyboard, kind);
    }
}
