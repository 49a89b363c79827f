// Stand-in for io.sentry.flutter.SentryFlutterPlugin (Sentry Flutter plugin, R8 member e); compile-only.
package io.sentry.flutter;

public final class SentryFlutterPlugin {
    private SentryFlutterPlugin() {}

    public static Object e(SafeReplayRecorderCallbacks callbacks) {
        return kotlin.Unit.INSTANCE;
    }
}
