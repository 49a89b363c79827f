// Stand-in for a Firebase thread-factory config (R8-renamed); compile-only.
package threads;

import android.os.StrictMode;

public class ThreadConfig {
    public int priority;
    public StrictMode.ThreadPolicy policy;
}
