// Stand-in for io.sentry.protocol.Device.DeviceOrientation (R8 name e_2); compile-only.
package io.sentry.protocol;

public enum e_2 {
    PORTRAIT,
    LANDSCAPE
}
