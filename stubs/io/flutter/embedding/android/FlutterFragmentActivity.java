// Stand-in for io.flutter.embedding.android.FlutterFragmentActivity: builds one
// stand-in engine and its fragment in onCreate and hands the engine to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    public FlutterFragment hostFragment;
    private FlutterEngine flutterEngine;
    private final FragmentManager fragmentManager = new FragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        hostFragment = new FlutterFragment();
        configureFlutterEngine(flutterEngine);
    }

    /** Called once the engine exists; the app registers its channels and view factories here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
    }

    public final class FragmentManager {
        /** "flutter_fragment" is the tag the host fragment is added under. */
        public FlutterFragment findFragmentByTag(String tag) {
            return "flutter_fragment".equals(tag) ? hostFragment : null;
        }
    }
}
