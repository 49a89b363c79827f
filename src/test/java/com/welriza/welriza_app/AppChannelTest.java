/*
 * Robolectric tests that drive MainActivity through its Flutter messenger. They call methods on
 * the welriza/app, welriza/entry-link and welriza/checkout channels as Dart would, deliver intents
 * through the activity controller, and check the replies, the window's system bars and the
 * messages sent to Dart. Each test starts from a fresh activity built in start. The link rules are
 * also checked directly on a DeepLinkHandler, without the activity.
 */
package com.welriza.welriza_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import messaging.DeepLinkHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** welriza/app fullscreen and catalog cache, entry links and welriza/checkout, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private BinaryMessenger messenger;

  @Before
  public void start() {
    // The keystore provider is installed before setup, so it is in place while the activity is
    // created.
    AndroidKeyStoreProvider.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
  }

  /**
   * Replies can arrive from another thread, so settle waits with a bound of 10000. The assertion
   * message is the method name, so a reply that never finished names the call that hung.
   */
  private BinaryMessenger.Reply call(String channel, String method, Object arguments) {
    BinaryMessenger.Reply reply = messenger.callFromDart(channel, method, arguments);
    // Session methods answer from the IO thread.
    StartApp.settle(reply, 10000);
    assertTrue(method, reply.isDone());
    return reply;
  }

  private boolean barsVisible() {
    // Idling the main looper first lets posted inset changes land before the bars are read.
    shadowOf(Looper.getMainLooper()).idle();
    WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
    boolean status = insets.isVisible(WindowInsets.Type.statusBars());
    // Status and navigation bars must agree, so the one returned boolean stands for both.
    assertEquals(status, insets.isVisible(WindowInsets.Type.navigationBars()));
    return status;
  }

  private void link(String action, String data) {
    Intent intent = new Intent(action);
    if (data != null) {
      intent.setData(Uri.parse(data));
    }
    // Goes through the controller's newIntent path, as a link reaching a running activity would.
    // Idling then lets any announcement to Dart run before the test asserts.
    controller.newIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void fullscreenHidesThenShowsTheWindowsBars() {
    assertTrue(barsVisible());
    BinaryMessenger.Reply reply = call("welriza/app", "enterFullscreen", null);
    assertEquals("success", reply.kind);
    assertNull(reply.value);
    assertFalse(barsVisible());
    reply = call("welriza/app", "exitFullscreen", null);
    assertEquals("success", reply.kind);
    assertNull(reply.value);
    assertTrue(barsVisible());
  }

  @Test
  public void fullscreenIsReappliedOnResumeAndFocusAndLeftOnPause() {
    call("welriza/app", "enterFullscreen", null);
    // Pausing leaves fullscreen and resuming restores it. The bars are then shown by hand, and
    // regaining focus must hide them again.
    controller.pause();
    assertTrue(barsVisible());
    controller.resume();
    assertFalse(barsVisible());
    activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    activity.onWindowFocusChanged(true);
    assertFalse(barsVisible());
  }

  @Test
  public void catalogCacheIsWrittenAndReadBack() {
    assertNull(call("welriza/app", "getCachedPublicCatalog", null).value);
    assertEquals("success", call("welriza/app", "setCachedPublicCatalog", "[1,2]").kind);
    assertEquals("[1,2]", call("welriza/app", "getCachedPublicCatalog", null).value);
    // A non-string argument fails with catalog_cache_failed and leaves the earlier "[1,2]" in
    // place.
    assertEquals("catalog_cache_failed", call("welriza/app", "setCachedPublicCatalog", 5).code);
    assertEquals("[1,2]", call("welriza/app", "getCachedPublicCatalog", null).value);
  }

  @Test
  public void entryLinkIsAnnouncedAndHandedOutOnce() {
    link(Intent.ACTION_VIEW, "https://x.example/title/42?s=1");
    assertEquals(1, messenger.sentToDart("welriza/entry-link").size());
    assertEquals("available", messenger.sentToDart("welriza/entry-link").get(0).method);
    // The pending path keeps its query. The second consume is null because a path is handed out
    // only once.
    assertEquals("/title/42?s=1", call("welriza/entry-link", "consumePendingPath", null).value);
    assertNull(call("welriza/entry-link", "consumePendingPath", null).value);
    link(Intent.ACTION_MAIN, "https://x.example/title/7");
    link(Intent.ACTION_VIEW, "javascript:alert(1)");
    link(Intent.ACTION_VIEW, null);
    // ACTION_MAIN, the javascript scheme and a missing data URI are each rejected. There is still
    // only the one announcement, and nothing is pending.
    assertEquals(1, messenger.sentToDart("welriza/entry-link").size());
    assertNull(call("welriza/entry-link", "consumePendingPath", null).value);
  }

  @Test
  public void launchLinkIsKeptForDart() {
    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/start"));
    MainActivity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    BinaryMessenger launchedMessenger = launched.getFlutterEngine().dartExecutor.binaryMessenger;
    // A link on the launch intent is stored before Dart asks for it. This reply is read at once,
    // without going through call.
    assertEquals("/start", launchedMessenger.callFromDart("welriza/entry-link", "consumePendingPath", null).value);
  }

  @Test
  public void checkoutTakesTheOrderLinkOnce() {
    link(Intent.ACTION_VIEW, "https://x.example/order/9?paid=1");
    assertEquals("/order/9?paid=1", call("welriza/checkout", "takeOrderLink", null).value);
    // takeOrderLink takes the same pending link that entry-link would hand out, so
    // consumePendingPath afterwards gets null.
    assertNull(call("welriza/checkout", "takeOrderLink", null).value);
    assertNull(call("welriza/entry-link", "consumePendingPath", null).value);
    assertEquals("notImplemented", call("welriza/checkout", "pay", null).kind);
  }

  @Test
  public void sessionIsWrittenAndReadOnCheckout() {
    assertNull(call("welriza/checkout", "sessionWrite", Map.of("key", "nonce", "value", "s-1")).value);
    assertEquals("s-1", call("welriza/checkout", "sessionRead", Map.of("key", "nonce")).value);
    assertNull(call("welriza/checkout", "sessionRead", Map.of("key", "cookies")).value);
    // A write without a value, a write to key token, and null arguments all fail with
    // session_storage. The stored "s-1" survives each failure.
    assertEquals("session_storage", call("welriza/checkout", "sessionWrite", Map.of("key", "nonce")).code);
    assertEquals("session_storage", call("welriza/checkout", "sessionWrite", Map.of("key", "token", "value", "x")).code);
    assertEquals("session_storage", call("welriza/checkout", "sessionRead", null).code);
    assertEquals("s-1", call("welriza/checkout", "sessionRead", Map.of("key", "nonce")).value);
  }

  @Test
  public void linkRules() {
    // The constructor ignores its argument.
    DeepLinkHandler handler = new DeepLinkHandler(13);
    String view = Intent.ACTION_VIEW;
    // Host and port are not checked, and the path is stored raw, so %20 stays encoded. The
    // rejected links below do not clear it, which is why it is still pending when consumed.
    assertTrue(handler.handleIntent(view, "https://other.example:8443/a%20b/c"));
    assertFalse(handler.handleIntent(view, "https://user@x.example/a"));
    assertFalse(handler.handleIntent(view, "https://x.example/a#top"));
    assertFalse(handler.handleIntent(view, "https://x.example/a\tb"));
    assertFalse(handler.handleIntent(view, "http://x.example/a"));
    assertFalse(handler.handleIntent(view, "https:/a"));
    assertFalse(handler.handleIntent(view, "/relative/a"));
    assertFalse(handler.handleIntent("android.intent.action.SEND", "https://x.example/a"));
    assertEquals("/a%20b/c", handler.consumePendingPath());
    assertTrue(handler.handleIntent(view, "https://x.example/old"));
    // A newer link replaces the older one, and a link with no path is stored as "/".
    assertTrue(handler.handleIntent(view, "https://x.example"));
    assertEquals("/", handler.consumePendingPath());
    assertNull(handler.consumePendingPath());
  }
}
