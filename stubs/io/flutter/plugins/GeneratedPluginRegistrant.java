// Stand-in for the GeneratedPluginRegistrant that the Flutter tool writes for the app.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {}

    /** Registers generated plugins with the engine; the stand-in engine has none, so nothing happens. */
    public static void registerWith(FlutterEngine flutterEngine) {}
}
