// Stand-in for the androidx.core frame-metrics listener type (R8-renamed); compile-only.
package listeners;

import android.view.Window;

public interface FrameMetricsListener extends Window.OnFrameMetricsAvailableListener {
}
