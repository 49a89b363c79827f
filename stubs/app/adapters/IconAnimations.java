// Stand-in for androidx.biometric AnimatedVectorDrawable start helper (R8-renamed); compile-only.
package app.adapters;

import android.graphics.drawable.Drawable;

public final class IconAnimations {
    private IconAnimations() {
    }

    public static void start(Drawable drawable) {
    }
}
