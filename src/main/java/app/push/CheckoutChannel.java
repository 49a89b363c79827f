package app.push;

import com.welriza.welriza_app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * Registers the handler on the "welriza/checkout" channel during construction, passing this
 * instance, so the channel is live as soon as the constructor returns.
 */
public final class CheckoutChannel {
    public final MainActivity activity;
    public final MethodChannel channel;

    public CheckoutChannel(MainActivity mainActivity, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = mainActivity;
        MethodChannel channel = new MethodChannel(messenger, "welriza/checkout");
        this.channel = channel;
        channel.setMethodCallHandler(new ChannelDispatcher(20, this));
    }
}
