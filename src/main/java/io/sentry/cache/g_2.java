package io.sentry.cache;

import app.push.ChannelHandler;
import app.push.CheckoutChannel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's method-call dispatcher (R8 name). kind selects what target is: 16 PlayerController,
 * 17 an OwnedFileDescriptor served as a DataSource.Factory, 20 CheckoutChannel, 21 CreatorWebView,
 * 22 WebViewHost, 23 SitePartyViewFactory.
 */
public final class g_2 implements MethodChannel.MethodCallHandler, b1.g_2 {
    public final int kind;
    public final Object target;

    public g_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 16:
                throw new UnsupportedOperationException("issue 8");
            case 20:
                new ChannelHandler(((CheckoutChannel) target).activity, 0).onMethodCall(call, result);
                return;
            case 21:
                throw new UnsupportedOperationException("issue 10");
            case 22:
            case 23:
                throw new UnsupportedOperationException("issue 11");
            default:
                // Kind 17 is a data-source factory and takes no method calls.
                throw new IllegalStateException("No method handler for kind " + kind);
        }
    }
}
