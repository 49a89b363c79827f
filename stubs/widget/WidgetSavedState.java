// Stand-in for an AndroidX widget's SavedState (AndroidX internal, R8-renamed); compile-only.
package widget;

import android.os.Parcel;

public class WidgetSavedState {
    public WidgetSavedState(Parcel parcel, ClassLoader classLoader) {}
}
