// Stand-in for io.flutter.plugin.platform.PlatformViewFactory (Flutter embedding).
package io.flutter.plugin.platform;

import android.content.Context;

import app.messaging.DefaultCodec;

public abstract class PlatformViewFactory {
    private final DefaultCodec createArgsCodec;

    public PlatformViewFactory(DefaultCodec createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    public final DefaultCodec getCreateArgsCodec() {
        return createArgsCodec;
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
