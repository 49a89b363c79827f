/*
 * Parcelable creator shared by three saved-state types, chosen by kind: 0 gives AbsSavedState, 1
 * gives WidgetSavedState, and any other value gives PanelSavedState. Both createFromParcel forms
 * follow the same switch; the form without a loader passes a null ClassLoader.
 */
package state;

import android.os.Parcel;
import android.os.Parcelable;

import widget.PanelSavedState;
import widget.WidgetSavedState;

public final class StateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public StateCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new AbsSavedState[size];
            case 1:
                return new WidgetSavedState[size];
            // Every kind other than 0 and 1, such as 2 or -1, lands here.
            default:
                return new PanelSavedState[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                // Only an empty nested state is accepted: a null parcelable returns the shared
                // AbsSavedState.EMPTY_STATE, and anything else throws IllegalStateException.
                Parcelable readParcelable = parcel.readParcelable((ClassLoader) null);
                if (readParcelable == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
            case 1:
                return new WidgetSavedState(parcel, (ClassLoader) null);
            default:
                return new PanelSavedState(parcel, (ClassLoader) null);
        }
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (this.kind) {
            case 0:
                // Same rule as the form without a loader, but the nested parcelable is read
                // through the given classLoader.
                Parcelable readParcelable = parcel.readParcelable(classLoader);
                if (readParcelable == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                throw new IllegalStateException("superState must be null");
            case 1:
                return new WidgetSavedState(parcel, classLoader);
            default:
                return new PanelSavedState(parcel, classLoader);
        }
    }
}
