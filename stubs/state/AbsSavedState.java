// Stand-in for androidx.customview.view.AbsSavedState (AndroidX internal, R8-renamed); compile-only.
package state;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbsSavedState implements Parcelable {
    public static final AbsSavedState EMPTY_STATE = new AbsSavedState() {};

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes null, unlike AndroidX, which writes the held super state.
        dest.writeParcelable(null, flags);
    }
}
