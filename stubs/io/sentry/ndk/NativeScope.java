// Stand-in for io.sentry.ndk.NativeScope (Sentry NDK); compile-only.
package io.sentry.ndk;

public final class NativeScope {
    private NativeScope() {
    }

    public static void nativeAddAttachmentBytes(byte[] bytes, String fileName) {
    }
}
