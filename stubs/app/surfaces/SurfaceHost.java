// Stand-in for Flutter's FlutterSurfaceView/FlutterTextureView render-surface fields (R8-renamed); compile-only.
package app.surfaces;

import android.view.View;

import io.flutter.embedding.engine.renderer.k_2;

public class SurfaceHost {
    public k_2 renderer;
    public Object listener;
    public View view;
}
