// Stand-in for io.flutter.embedding.engine.FlutterJNI (Flutter embedding); compile-only, nothing native.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public FlutterJNI() {}

    public void prefetchDefaultFontManager() {}
}
