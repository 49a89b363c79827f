/*
 * Flutter platform-view factory that builds one CreatorWebView per view id, keeps each in
 * insertion order, and starts it in the factory's current enabled state.
 */
package app.push;

import android.content.Context;

import app.callbacks.DispatchCallback;

import app.messaging.DefaultCodec;

import com.welriza.welriza_app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.LinkedHashSet;

public final class CreatorViewFactory extends PlatformViewFactory {
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final LinkedHashSet views;
    public boolean enabled;

    public CreatorViewFactory(MainActivity activity, BinaryMessenger messenger) {
        super(DefaultCodec.INSTANCE);
        this.activity = activity;
        this.messenger = messenger;
        views = new LinkedHashSet<>();
        enabled = true;
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        // Views must be created without creation arguments; any non-null args throws
        // IllegalArgumentException.
        if (args != null) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The view invokes this callback with itself once, from its first dispose.
        DispatchCallback onDisposed = new DispatchCallback(3, this);
        CreatorWebView platformView = new CreatorWebView(activity, messenger, viewId, onDisposed);
        views.add(platformView);
        // Views start active, so this call only has an effect when the factory is disabled.
        platformView.setActive(enabled);
        return platformView;
    }
}
