// Stand-in for an androidx.window per-activity listener (R8-renamed); compile-only.
package app.listeners;

import android.app.Activity;

import java.util.function.Consumer;

public class ActivityListener {
    public Activity activity;
    public Object lastLayout;
    public Consumer<Object> consumer;
}
