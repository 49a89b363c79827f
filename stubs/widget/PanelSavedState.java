// Stand-in for an AndroidX panel's SavedState (AndroidX internal, R8-renamed); compile-only.
package widget;

import android.os.Parcel;

public class PanelSavedState {
    public PanelSavedState(Parcel parcel, ClassLoader classLoader) {}
}
