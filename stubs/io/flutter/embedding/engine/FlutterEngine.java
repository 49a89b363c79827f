// Stand-in for io.flutter.embedding.engine.FlutterEngine (dartExecutor.binaryMessenger, renderer):
// one messenger, the platform-view registry and a renderer, plus driver helpers that create and
// dispose platform views as Flutter would.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import io.flutter.embedding.engine.renderer.k_2;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FlutterEngine {
    public final Context context;
    public final DartExecutor dartExecutor = new DartExecutor();
    public final PlatformViewsController platformViewsController = new PlatformViewsController();
    public final k_2 renderer = new k_2();
    private final Map<Integer, PlatformView> views = new LinkedHashMap<>();
    private boolean destroyed;

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public static final class DartExecutor {
        public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    }

    public static final class PlatformViewsController {
        public final Registry registry = new Registry();
    }

    public static final class Registry {
        public final HashMap<String, PlatformViewFactory> factories = new HashMap<>();
    }

    /** Driver: creates a view of a registered type, as Flutter does when Dart creates one. */
    public PlatformView createView(String viewType, int id, Object args) {
        PlatformViewFactory factory = platformViewsController.registry.factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        if (views.containsKey(id)) {
            throw new IllegalStateException("Trying to create an already created platform view, view id: " + id);
        }
        PlatformView view = factory.create(context, id, args);
        views.put(id, view);
        // Flutter shows the view inside the activity's window.
        if (context instanceof Activity) {
            ((Activity) context).addContentView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
        }
        return view;
    }

    /** Driver: disposes a created view; an unknown id is ignored, as Flutter does. */
    public void disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view != null) {
            view.dispose();
            if (view.getView().getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getView().getParent()).removeView(view.getView());
            }
        }
    }

    /** Driver: the live view with this id, or null. */
    public PlatformView view(int id) {
        return views.get(id);
    }

    /** Disposes every live platform view; later calls do nothing. */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (Integer id : views.keySet().toArray(new Integer[0])) {
            disposeView(id);
        }
    }
}
