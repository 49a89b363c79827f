// Stand-in for Flutter KeyboardManager.PerEventCallbackBuilder (R8-renamed); compile-only.
package app.keyboard;

import android.view.KeyEvent;

import app.engine.EngineCoordinator;

public class KeyResponder {
    public KeyResponder(EngineCoordinator coordinator, KeyEvent event) {
    }
}
