// Stand-in for Flutter's FlutterLoader init task (R8-renamed; loader = FlutterLoader with its FlutterJNI); compile-only.
package startup;

import io.flutter.embedding.engine.FlutterJNI;

public class InitTask {
    public Loader loader;

    public static class Loader {
        public FlutterJNI jni;
    }
}
