// Stand-in for androidx.core FrameMetricsAggregator.FrameMetricsApi24Impl (R8-renamed); compile-only.
package androidx.core.app;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * Fields only, lacking the real add, remove and stop.
 */
public class EncryptedPrefs {
    public static HandlerThread handlerThread;
    public static Handler handler;
    public Object sparseArrays = new SparseIntArray[9];
    public int enabledMask;
    public Object frameListener;
    public Object activities = new ArrayList<Object>();
}
