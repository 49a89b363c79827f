// Stand-in for androidx.biometric FingerprintDialogFragment fields (R8-renamed); compile-only.
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

public class FingerprintDialog {
    public Handler handler;
    public Runnable resetDialogRunnable;
    public ImageView fingerprintIcon;
    public ViewModel viewModel;
    public Context context;
    public TextView helpMessageView;
    public int errorTextColor;
    public int normalTextColor;

    public static class ViewModel {
        public int iconState;
    }
}
