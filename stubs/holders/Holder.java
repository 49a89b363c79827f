// Stand-in for an AndroidX fonts typeface callback holder (R8-renamed); compile-only.
package holders;

import android.graphics.Typeface;

public interface Holder {
    void setTypeface(Typeface typeface);
}
