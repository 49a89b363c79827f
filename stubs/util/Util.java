// Stand-in for androidx.media3.common.util.Util (DEVICE_INFO, getDisplaySize).
package util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

public final class Util {
    public static final String DEVICE_INFO =
            Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private Util() {
    }

    /**
     * Reads only the default display's mode, unlike media3, which first checks TV display-size
     * properties.
     */
    public static Point getDisplaySize(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Display.Mode mode = display.getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    /** Milliseconds to microseconds; TIME_UNSET and TIME_END_OF_SOURCE stay as they are. */
    public static long msToUs(long timeMs) {
        return (timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE) ? timeMs : timeMs * 1000;
    }
}
