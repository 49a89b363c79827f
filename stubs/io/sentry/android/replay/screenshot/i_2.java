// Stand-in for a Sentry replay mask recorder (R8 name i_2); compile-only.
package io.sentry.android.replay.screenshot;

import android.graphics.drawable.ColorDrawable;

public class i_2 {
    public MaskDrawable d;

    public static class MaskDrawable extends ColorDrawable {
        public Object c;
    }
}
