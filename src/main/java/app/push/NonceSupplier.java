package app.push;

import kotlin.jvm.functions.Function0;

public final class NonceSupplier implements Function0 {
    public final int mode;
    public final NativeDownloadBridge bridge;

    public NonceSupplier(NativeDownloadBridge nativeDownloadBridge, int mode) {
        this.mode = mode;
        this.bridge = nativeDownloadBridge;
    }

    @Override
    public final Object invoke() {
        // Mode 0 reads the stored "nonce" preference; any other mode obtains the shared download
        // manager for the bridge's activity.
        switch (mode) {
        case 0:
            return this.bridge.preferences.read("nonce");
        default:
            return NativeDownloadManager.Companion.getInstance(this.bridge.activity);
        }
    }
}
