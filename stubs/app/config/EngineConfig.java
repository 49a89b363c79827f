// Stand-in for Flutter FlutterInjector.Builder fields (R8-renamed); compile-only.
package app.config;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

public class EngineConfig {
    public boolean enabled;
    public boolean verbose;
    public FlutterJNI jni;
    public ExecutorService executor;
}
