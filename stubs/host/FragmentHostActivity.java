// Stand-in for io.flutter.embedding.android.FlutterFragmentActivity (R8 alias app.host.HostActivity): builds one
// stand-in engine and its fragment in onCreate and hands the engine to configureEngine.
package host;

import android.app.Activity;
import android.os.Bundle;

import engine.FlutterEngineHost;

public class FragmentHostActivity extends Activity {
    public HostFragment hostFragment;
    private FlutterEngineHost flutterEngine;
    private final FragmentManager fragmentManager = new FragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngineHost(this);
        hostFragment = new HostFragment();
        configureEngine(flutterEngine);
    }

    /** Called once the engine exists; the app registers its channels and view factories here. */
    public void configureEngine(FlutterEngineHost flutterEngine) {}

    public FlutterEngineHost getFlutterEngine() {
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
        public HostFragment findFragmentByTag(String tag) {
            return "flutter_fragment".equals(tag) ? hostFragment : null;
        }
    }
}
