/*
 * Exercises the "welriza/site-party" platform view and its control channel under Robolectric, with
 * SitePartyPage as the WebView shadow so the port posted to the page can be captured. Each test
 * creates a view from a start map, lets the entry page finish loading to obtain that port, then
 * posts JSON on it and reads what the app sent to Dart on "welriza/site-party/<id>". Permission
 * prompts are answered through the activity's result path. The chrome client's permission,
 * fullscreen and file-chooser callbacks are invoked directly to check what the app grants, denies
 * or hands back.
 */
package com.welriza.welriza_app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;

import app.push.WebViewHost;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SitePartyPage.class)
public class SitePartyViewTest {
  /**
   * A valid start with a content id loads this page. A start without one loads the same path with
   * "index" replaced by "hub-entry".
   */
  private static final String ENTRY = "https://webparty.example/app-entry/web-cinema-video-v1/index.html";
  /**
   * Thirty-two lowercase hex characters; the upper-case form is refused in
   * startMapPicksEntryPageOrSendsError.
   */
  private static final String CHANNEL = "0123456789abcdef0123456789abcdef";
  private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  private static final String CAMERA = "android.permission.CAMERA";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private FlutterEngine engine;
  private BinaryMessenger messenger;

  @Before
  public void start() {
    AndroidKeyStoreProvider.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    engine = activity.getFlutterEngine();
    messenger = engine.dartExecutor.binaryMessenger;
  }

  /**
   * A start map the app accepts. The ticket must be 80 characters (79 is refused), and target_path
   * must agree with content_id: content 7 needs "/watch-party?legacy_content_id=7&autocreate=1"
   * and null needs "/watch-party".
   */
  private static Map<String, Object> start(Object contentId) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("version", 1);
    map.put("type", "welriza:site-party-start");
    map.put("channel", CHANNEL);
    map.put("ticket", "t".repeat(80));
    map.put("content_id", contentId);
    map.put("target_path", contentId == null ? "/watch-party" : "/watch-party?legacy_content_id=" + contentId + "&autocreate=1");
    return map;
  }

  private static Map<String, Object> with(Map<String, Object> map, String key, Object value) {
    map.put(key, value);
    return map;
  }

  private WebViewHost create(int id, Map<String, Object> args) {
    WebViewHost host = (WebViewHost) engine.createView("welriza/site-party", id, args);
    // Idles so that anything the view posts to the main looper during creation has run before the
    // test checks its URL or events.
    idle();
    return host;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * JSON text in the envelope the page uses. Events reaching Dart are compared as strings with
   * this text, so its key order (version, type, channel, event) matters.
   */
  private static String event(String channel, String event) throws Exception {
    return new JSONObject().put("version", 1).put("type", "welriza:site-party").put("channel", channel)
        .put("event", event).toString();
  }

  private List<Object> events(int id) {
    List<Object> events = new ArrayList<>();
    for (MethodCall call : messenger.sentToDart("welriza/site-party/" + id)) {
      events.add(call.arguments);
    }
    return events;
  }

  /** The entry page finishes loading; returns the port the page was handed. */
  private static RoboWebMessagePort openPage(WebViewHost host) {
    SitePartyPage page = Shadow.extract(host.webView);
    // Finished twice on purpose: the single captured port asserted below shows that a repeated
    // load does not hand the page a second port.
    page.getWebViewClient().onPageFinished(host.webView, host.entryUrl);
    page.getWebViewClient().onPageFinished(host.webView, host.entryUrl);
    assertEquals(1, page.ports.size());
    return page.ports.get(0);
  }

  private static void post(RoboWebMessagePort port, String data) {
    port.postMessage(new WebMessage(data));
    idle();
  }

  private static WebChromeClient chrome(WebViewHost host) {
    return Shadow.<SitePartyPage>extract(host.webView).getWebChromeClient();
  }

  private BinaryMessenger.Reply call(String channel, String method, Object arguments) {
    BinaryMessenger.Reply reply = messenger.callFromDart(channel, method, arguments);
    idle();
    return reply;
  }

  /** The system's answer to the last permission prompt, delivered as Activity receives it. */
  private void answer(String[] permissions, int... results) {
    Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    idle();
  }

  /**
   * Records what the app did: granted stays null until grant is called, and denied turns true on
   * deny.
   */
  static final class Request extends PermissionRequest {
    final String origin;
    final String[] resources;
    String[] granted;
    boolean denied;

    Request(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    public void grant(String[] resources) { granted = resources; }
    public void deny() { denied = true; }
  }

  /**
   * File-chooser params with a single accept-type string, which may itself hold a comma-separated
   * list such as "video/mp4,text/vtt".
   */
  private static WebChromeClient.FileChooserParams chooser(String type) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {type}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  @Test
  public void startMapPicksEntryPageOrSendsError() throws Exception {
    WebViewHost first = create(1, start(7));
    assertEquals(ENTRY, first.webView.getUrl());
    // A second start with no content id closes the first view and opens the hub page in the new
    // one.
    WebViewHost hub = create(2, start(null));
    assertTrue(first.isClosed);
    assertEquals(ENTRY.replace("index", "hub-entry"), hub.webView.getUrl());
    // Each bad map breaks one rule: upper-case channel, version 2, content id 0, content id 2^53
    // (9007199254740992), a double 7.0 instead of an integer, a 79-character ticket, or a path
    // without the content id.
    List<Map<String, Object>> bad = List.of(with(start(7), "channel", CHANNEL.toUpperCase()), with(start(7), "version", 2),
        start(0), start(1L << 53), with(start(7), "content_id", 7.0), with(start(7), "ticket", "t".repeat(79)),
        with(start(7), "target_path", "/watch-party"));
    for (int i = 0; i < bad.size(); i++) {
      WebViewHost host = create(3 + i, bad.get(i));
      // A refused start loads no URL and sends exactly one "error" event, with an empty channel,
      // to the view's Dart channel.
      assertNull(host.webView.getUrl());
      assertEquals(List.of(event("", "error")), events(3 + i));
    }
  }

  @Test
  public void pageGetsPortBootOnceAndOwnReadyReachesDart() throws Exception {
    WebViewHost host = create(1, with(start(7), "appearance", Map.of("theme", "dark")));
    RoboWebMessagePort port = openPage(host);
    post(port, "{\"version\":1,\"type\":\"welriza:site-party\",\"event\":\"boot\"}");
    post(port, "{\"version\":1,\"type\":\"welriza:site-party\",\"event\":\"boot\"}");
    // Two boot messages produce one reply on the port, which carries the start's channel, content
    // id and appearance.
    assertEquals(1, port.getReceivedMessages().size());
    JSONObject initial = new JSONObject(port.getReceivedMessages().get(0));
    assertEquals(CHANNEL, initial.getString("channel"));
    assertEquals(7, initial.getInt("content_id"));
    assertEquals("dark", initial.getJSONObject("appearance").getString("theme"));
    // Replacing every '0' gives a well-formed channel that is not this view's, so this ready is
    // dropped. Neither the version-2 ready nor "play" is forwarded either.
    post(port, event(CHANNEL.replace('0', 'f'), "ready"));
    post(port, event(CHANNEL, "ready").replace("\"version\":1", "\"version\":2"));
    post(port, event(CHANNEL, "play"));
    assertEquals(List.of(), events(1));
    post(port, event(CHANNEL, "ready"));
    assertEquals(List.of(event(CHANNEL, "ready")), events(1));
  }

  @Test
  public void dartSetsThemeAndLeavesFullscreen() throws Exception {
    WebViewHost host = create(1, start(7));
    RoboWebMessagePort port = openPage(host);
    // No boot was posted in this test, so the theme message is the first one the port received.
    assertNull(call("welriza/site-party/1", "setAppearance", Map.of("theme", "light")).value);
    assertEquals(new JSONObject().put("type", "welriza:site-party-theme").put("channel", CHANNEL)
        .put("appearance", new JSONObject().put("theme", "light")).toString(), port.getReceivedMessages().get(0));
    // Arguments that are not a map are refused with error code "invalid_args".
    assertEquals("invalid_args", call("welriza/site-party/1", "setAppearance", "light").code);
    assertEquals(false, call("welriza/site-party-control", "exitCustomView", null).value);
    boolean[] hidden = {false};
    // Once fullscreen content is shown, exitCustomView turns from false to true and invokes the
    // callback passed with that view.
    chrome(host).onShowCustomView(new View(activity), () -> hidden[0] = true);
    assertEquals(true, call("welriza/site-party-control", "exitCustomView", null).value);
    assertTrue(hidden[0]);
  }

  @Test
  public void cameraPromptGrantsOrDeniesAndStopDeniesWaiting() {
    WebViewHost host = create(1, start(7));
    RoboWebMessagePort port = openPage(host);
    Request denied = new Request("https://webparty.example/", VIDEO);
    chrome(host).onPermissionRequest(denied);
    idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // The test expects request code 20051 and a prompt for CAMERA alone. Denying CAMERA then
    // denies the whole web request.
    assertEquals(20051, asked.requestCode);
    assertArrayEquals(new String[] {CAMERA}, asked.requestedPermissions);
    answer(new String[] {CAMERA}, -1);
    assertTrue(denied.denied);

    Request granted = new Request("https://webparty.example/", VIDEO);
    chrome(host).onPermissionRequest(granted);
    idle();
    // The shadow application is marked as holding CAMERA too, so the permission state matches the
    // answer delivered next.
    shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    answer(new String[] {CAMERA}, 0);
    // The grant carries the web resource that was requested, VIDEO, not the Android permission
    // name.
    assertArrayEquals(new String[] {VIDEO}, granted.granted);

    Request prompting = new Request("https://webparty.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    Request queued = new Request("https://webparty.example/", VIDEO);
    chrome(host).onPermissionRequest(prompting);
    chrome(host).onPermissionRequest(queued);
    idle();
    // Stopping the activity denies both the prompting audio request and the queued video request.
    // The last message on the port is the suspend notice for this channel.
    controller.pause().stop();
    assertTrue(prompting.denied && queued.denied);
    assertEquals("{\"type\":\"welriza:site-party-suspend\",\"channel\":\"" + CHANNEL + "\"}",
        port.getReceivedMessages().get(port.getReceivedMessages().size() - 1));
  }

  @Test
  public void permissionRulesDenyForeignOriginOtherResourcesReorderedResultsAndFifthInQueue() {
    WebViewHost host = create(1, start(7));
    Request foreign = new Request("https://room.sampleapp.example/", VIDEO);
    Request midi = new Request("https://webparty.example/", VIDEO, PermissionRequest.RESOURCE_MIDI_SYSEX);
    Request both = new Request("https://webparty.example/", VIDEO, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    for (Request request : new Request[] {foreign, midi, both}) {
      // Evaluated in order: the foreign origin is denied, the request that includes MIDI sysex is
      // denied, and the video plus audio request becomes the active prompt.
      chrome(host).onPermissionRequest(request);
    }
    idle();
    assertTrue(foreign.denied && midi.denied && !both.denied);
    List<Request> waiting = new ArrayList<>();
    // With the active prompt counted separately, four requests can wait; the fifth waiting one is
    // denied at once.
    for (int i = 0; i < 5; i++) {
      waiting.add(new Request("https://webparty.example/", VIDEO));
      chrome(host).onPermissionRequest(waiting.get(i));
    }
    idle();
    assertFalse(waiting.get(3).denied);
    assertTrue(waiting.get(4).denied);
    // The results come back in the opposite order from the request, and the test expects that to
    // deny the active request.
    String[] reordered = {"android.permission.RECORD_AUDIO", CAMERA};
    shadowOf(activity.getApplication()).grantPermissions(reordered);
    answer(reordered, 0, 0);
    assertTrue(both.denied);
    // After that denial, the first waiting video request is granted without another answer being
    // delivered, since CAMERA is already held.
    assertArrayEquals(new String[] {VIDEO}, waiting.get(0).granted);
  }

  @Test
  public void fileChooserHandsOnlyOneContentUri() {
    WebViewHost host = create(1, start(7));
    Intent twoItems = new Intent().setData(Uri.parse("content://media.example/video/1"));
    twoItems.setClipData(ClipData.newRawUri("a", Uri.parse("content://media.example/video/1")));
    twoItems.getClipData().addItem(new ClipData.Item(Uri.parse("content://media.example/video/2")));
    Intent[] results = {new Intent().setData(Uri.parse("content://media.example/video/1")),
        new Intent().setData(Uri.parse("file:///sdcard/video.mp4")), twoItems};
    for (Intent data : results) {
      List<Uri[]> got = new ArrayList<>();
      ValueCallback<Uri[]> callback = got::add;
      // The test expects an ACTION_OPEN_DOCUMENT picker for any video type, with request code
      // 20052.
      assertTrue(chrome(host).onShowFileChooser(host.webView, callback, chooser("video/mp4")));
      ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(20052, opened.requestCode);
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.intent.getAction());
      assertEquals("video/*", opened.intent.getType());
      activity.onActivityResult(20052, Activity.RESULT_OK, data);
      // The callback is called exactly once per chooser: with the single content URI, or with null
      // for the file URI and for the two-item result.
      assertEquals(1, got.size());
      if (data == results[0]) {
        assertArrayEquals(new Uri[] {data.getData()}, got.get(0));
      } else {
        assertNull(got.get(0));
      }
    }
    List<Uri[]> mixed = new ArrayList<>();
    // A mixed list of accept types starts no picker, and the callback gets null at once.
    assertTrue(chrome(host).onShowFileChooser(host.webView, mixed::add, chooser("video/mp4,text/vtt")));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(1, mixed.size());
    assertNull(mixed.get(0));
  }

  @Test
  public void reusedEngineHandsChooserResultToTheNewFactorysView() {
    // Calling configureFlutterEngine again on the same engine registers the view factory anew. The
    // chooser result delivered through the activity must still reach the view created afterwards.
    activity.configureFlutterEngine(engine);
    WebViewHost host = create(1, start(7));
    List<Uri[]> got = new ArrayList<>();
    assertTrue(chrome(host).onShowFileChooser(host.webView, got::add, chooser("video/mp4")));
    Intent data = new Intent().setData(Uri.parse("content://media.example/video/1"));
    activity.onActivityResult(20052, Activity.RESULT_OK, data);
    assertArrayEquals(new Uri[] {data.getData()}, got.get(0));
  }
}
