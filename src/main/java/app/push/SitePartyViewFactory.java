/*
 * Builds the native web view for a party session and supplies the factory behind a method channel.
 * The constructor registers that channel with a ChannelDispatcher holding this factory, so its
 * handler can reach the view fields. Each create call disposes the current view and checks the
 * creation params. It passes a launch config to the new WebViewHost only when every check passes,
 * and null otherwise.
 */
package app.push;

import android.content.Context;

import app.util.ErrorLog;

import com.welriza.welriza_app.MainActivity;

import app.messaging.DefaultCodec;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SitePartyViewFactory extends PlatformViewFactory {
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public final MethodChannel channel;
    public WebViewHost currentView;
    public WebViewHost pendingView;
    public WebViewHost previousView;
    /**
     * Passed to each newly created view through onVisibilityChanged before create returns.
     */
    public boolean startImmediately = true;

    public SitePartyViewFactory(MainActivity activity, BinaryMessenger messenger) {
        super(DefaultCodec.INSTANCE);
        this.activity = activity;
        this.messenger = messenger;
        var ch = new MethodChannel(messenger, "welriza/site-party-control");
        ch.setMethodCallHandler(new ChannelDispatcher(23, this));
        this.channel = ch;
    }

    @Override
    public PlatformView create(Context c, int id, Object params) {
        // Only one view is kept as current, so the previous one is disposed before it is replaced.
        WebViewHost sitePartyWebView = this.currentView;
        if (sitePartyWebView != null) {
            sitePartyWebView.dispose();
        }
        // Launch parameters are only passed on when every field of the start request is valid
        LinkedHashMap config = null;
        Map map = params instanceof Map ? (Map) params : null;
        if (map != null && map.containsKey("content_id")) {
            Object contentIdValue = map.get("content_id");
            // Only a null, Integer or Long content_id passes; a Double or String leaves config
            // null.
            if (contentIdValue == null || (contentIdValue instanceof Integer) || (contentIdValue instanceof Long)) {
                Number number = contentIdValue instanceof Number ? (Number) contentIdValue : null;
                Long contentId = number != null ? Long.valueOf(number.longValue()) : null;
                // For content_id 42 this gives "/watch-party?legacy_content_id=42&autocreate=1",
                // and for null just "/watch-party"; the params must carry exactly this
                // target_path.
                String targetPath = contentId == null ? "/watch-party" : "/watch-party?legacy_content_id=" + contentId + "&autocreate=1";
                Object channelValue = map.get("channel");
                String channelId = channelValue instanceof String ? (String) channelValue : null;
                if (channelId != null) {
                    Object ticketValue = map.get("ticket");
                    String ticket = ticketValue instanceof String ? (String) ticketValue : null;
                    // Also requires version 1, the expected type, and content_id null or within 1
                    // to 9007199254740991. The channel must be exactly 32 lowercase hex
                    // characters, and the ticket 80 to 2048 letters, digits, underscores, dots or
                    // hyphens.
                    if (ticket != null && Intrinsics.areEqual(map.get("version"), 1) && Intrinsics.areEqual(map.get("type"), "welriza:site-party-start") && ((contentId == null || (contentId.longValue() >= 1 && contentId.longValue() <= 9007199254740991L)) && Pattern.compile("^[a-f0-9]{32}$").matcher(channelId).matches() && Pattern.compile("^[A-Za-z0-9_.-]{80,2048}$").matcher(ticket).matches() && Intrinsics.areEqual(map.get("target_path"), targetPath))) {
                        // Rebuilt from the checked keys only, so other params besides appearance
                        // are dropped and content_id is stored as a Long.
                        Map start = MapsKt.mapOf(new Pair[]{new Pair("version", 1), new Pair("type", "welriza:site-party-start"), new Pair("channel", channelId), new Pair("ticket", ticket), new Pair("content_id", contentId), new Pair("target_path", map.get("target_path"))});
                        LinkedHashMap appearance = ErrorLog.toLinkedMap(map.get("appearance"));
                        // The appearance entry is added only when toLinkedMap yields a map.
                        config = (LinkedHashMap) MapsKt.plus(start, appearance != null ? MapsKt.mapOf(new Pair("appearance", appearance)) : MapsKt.emptyMap());
                    }
                }
            }
        }
        // The four callbacks all hold this factory and differ only by index 0 to 3.
        WebViewHost sitePartyWebView2 = new WebViewHost(this.activity, this.messenger, id, config, new WindowOwnerCallback(this, 0), new WindowOwnerCallback(this, 1), new WindowOwnerCallback(this, 2), new WindowOwnerCallback(this, 3));
        this.currentView = sitePartyWebView2;
        sitePartyWebView2.onVisibilityChanged(this.startImmediately);
        return sitePartyWebView2;
    }
}
