// Stand-in for androidx.core.app.ActivityRecreator statics (R8-renamed); compile-only.
package compat;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ActivityRelauncher {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until assigned; ActivityRecreator finds these by reflection when the class loads.
     */
    public static Method relaunchMethod;
    public static Method performStopMethod;
    public static Method performStopCompatMethod;
    public static Field tokenField;
    public static Field mainThreadField;

    private ActivityRelauncher() {
    }
}
