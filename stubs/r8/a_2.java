// Stand-in for androidx.core.content.ContextCompat / androidx.core.app.ActivityCompat (R8 name r8.a_2).
package r8;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class a_2 {
    private a_2() {
    }

    /** ContextCompat.checkSelfPermission. */
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** ActivityCompat.requestPermissions. */
    public static void q(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
