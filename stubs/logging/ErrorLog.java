// Stand-in for Flutter's GeneratedPluginRegister (attach) and a kotlin.collections listOf helper (R8 holder logging.ErrorLog).
package logging;

import engine.FlutterEngineHost;

import java.util.List;

public final class ErrorLog {
    private ErrorLog() {}

    /** Registers generated plugins with the engine; the stand-in engine has none, so nothing happens. */
    public static void attach(FlutterEngineHost engine) {}

    public static List listOf(int value) {
        return kotlin.collections.CollectionsKt.listOf(Integer.valueOf(value));
    }
}
