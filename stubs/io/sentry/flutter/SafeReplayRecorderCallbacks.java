// Stand-in for Sentry Flutter's replay-recorder callbacks holder (R8-renamed); compile-only.
package io.sentry.flutter;

public class SafeReplayRecorderCallbacks {}
