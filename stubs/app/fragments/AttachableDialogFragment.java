// Stand-in for androidx.fragment DialogFragment fields (R8-renamed); compile-only.
package app.fragments;

import android.app.Dialog;
import android.view.View;

public class AttachableDialogFragment {
    public boolean showsDialog;
    public Dialog dialog;

    public View requireView() {
        throw new IllegalStateException();
    }
}
