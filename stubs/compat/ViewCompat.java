// Stand-in for androidx.core.view.ViewCompat (AndroidX internal, R8-renamed): its static view map; compile-only.
package compat;

import java.util.WeakHashMap;

public final class ViewCompat {
    public static final WeakHashMap viewMap = new WeakHashMap();

    private ViewCompat() {}
}
