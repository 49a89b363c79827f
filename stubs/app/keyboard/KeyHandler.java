// Stand-in for Flutter KeyboardManager.Responder (R8-renamed); compile-only.
package app.keyboard;

import android.view.KeyEvent;

import io.sentry.android.core.o0_2;

public interface KeyHandler {
    void onKeyEvent(KeyEvent event, o0_2 callback);
}
