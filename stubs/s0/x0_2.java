// Stand-in for an AndroidX fragment operation (R8 name s0.x0_2); compile-only.
package s0;

import android.view.View;

public final class x0_2 {

    /** The fragment of the operation. */
    public static final class Target {
        public View P;
    }

    /** Final state code. */
    public int a;
    public Target c;
}
