/*
 * Exercises the "welriza/creator" platform view: creation through the engine, the per-view channel
 * with its "load" method, and the WebViewClient that serves the host page from bundled assets and
 * filters navigation. Each test builds MainActivity through a controller, so pause and resume can
 * be driven. Every view is created with id 1, so its channel is "welriza/creator/1". The
 * activity's creatorHandler tracks live views, and the tests check that views join it, follow the
 * activity lifecycle and leave it when disposed.
 */
package com.welriza.welriza_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.push.CreatorViewFactory;
import app.push.CreatorWebView;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreatorViewTest {
  /**
   * The one page load puts up and the intercept serves; it matches host.html in the bundled
   * flutter_assets that the load test compares against.
   */
  private static final String HOST = "https://appassets.androidplatform.net/creator-signature/host.html";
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

  private CreatorWebView create() {
    // Creation requires null arguments; any map, even an empty one, is refused.
    return (CreatorWebView) engine.createView("welriza/creator", 1, null);
  }

  private Object load() {
    BinaryMessenger.Reply reply = messenger.callFromDart("welriza/creator/1", "load", null);
    // The load reply is produced on the main looper, so it is done right after idling.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(reply.isDone());
    return reply.value;
  }

  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    // A fixed GET with no headers; only the URL, the main-frame flag and the gesture flag vary
    // between calls.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void createsLockedDownViewAndRefusesArguments() {
    CreatorWebView view = create();
    // JavaScript is on for the host page, while file access, content access and DOM storage stay
    // off.
    WebSettings settings = view.getView().getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertFalse(settings.getAllowContentAccess());
    assertFalse(settings.getDomStorageEnabled());
    assertTrue(activity.creatorHandler.views.contains(view));
    // Creating the view loads nothing; the page comes only with load.
    assertNull(shadowOf(view.webView).getLastLoadedUrl());
    assertThrows(IllegalArgumentException.class, () -> engine.createView("welriza/creator", 2, Map.of()));
  }

  @Test
  public void loadShowsHostPageServedFromAssetsOnly() throws Exception {
    WebView webView = create().webView;
    assertNull(load());
    assertEquals(HOST, shadowOf(webView).getLastLoadedUrl());
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A main-frame request for the host page is answered from the asset file with its bytes
    // unchanged.
    WebResourceResponse page = client.shouldInterceptRequest(webView, request(HOST, true, false));
    assertEquals("text/html", page.getMimeType());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/flutter_assets/assets/creator-signature/host.html")),
        page.getData().readAllBytes());
    // Traversal, an unlisted file, a listed file missing from the bundle, another host: 403, not cached.
    for (String url : new String[] {HOST.replace("host.html", "../x"), HOST.replace("host.html", "secret.html"),
        HOST.replace("host.html", "index.html"), HOST.replace("appassets.androidplatform.net", "example.com")}) {
      WebResourceResponse blocked = client.shouldInterceptRequest(webView, request(url, false, false));
      assertEquals(url, 403, blocked.getStatusCode());
      assertEquals("no-store", blocked.getResponseHeaders().get("Cache-Control"));
    }
  }

  @Test
  public void readyReachesDartAndContactLinkOpensOnGestureOnly() {
    WebView webView = create().webView;
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Not on an asset page yet: the callback is consumed but not reported.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("sampleapp-creator://ready", true, false)));
    assertTrue(messenger.sentToDart("welriza/creator/1").isEmpty());
    load();
    // Once load has put the host page up, the same ready URL is consumed and forwarded to Dart as
    // method "ready".
    assertTrue(client.shouldOverrideUrlLoading(webView, request("sampleapp-creator://ready", true, false)));
    assertEquals("ready", messenger.sentToDart("welriza/creator/1").get(0).method);

    String contact = "https://t.me/example_contact";
    // The contact link is consumed in every case; it opens an ACTION_VIEW only with a gesture and
    // an exact URL match, so neither the gestureless request nor the one ending in "2" starts
    // anything.
    assertTrue(client.shouldOverrideUrlLoading(webView, request(contact, true, false)));
    assertTrue(client.shouldOverrideUrlLoading(webView, request(contact + "2", true, true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(webView, request(contact, true, true)));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(contact, opened.getDataString());
    // false lets the WebView load the host page itself.
    assertFalse(client.shouldOverrideUrlLoading(webView, request(HOST, true, false)));
  }

  @Test
  public void pauseBlanksResumeReloadsDisposeRemoves() {
    CreatorWebView view = create();
    ShadowWebView shadow = shadowOf(view.webView);
    // Pausing the activity blanks the view to about:blank and pauses the WebView.
    controller.pause();
    assertEquals("about:blank", shadow.getLastLoadedUrl());
    assertTrue(shadow.wasOnPauseCalled());
    // Loading while paused only marks the host ready.
    assertNull(load());
    assertEquals("about:blank", shadow.getLastLoadedUrl());
    assertFalse(shadow.wasOnResumeCalled());
    // resume reloads the host page because load had already marked it ready.
    controller.resume();
    assertEquals(HOST, shadow.getLastLoadedUrl());
    assertTrue(shadow.wasOnResumeCalled());

    CreatorViewFactory factory = activity.creatorHandler;
    // Disposal drops the view from the factory, destroys the WebView and removes its channel
    // handler.
    engine.disposeView(1);
    assertFalse(factory.views.contains(view));
    assertTrue(shadow.wasDestroyCalled());
    assertFalse(messenger.hasHandler("welriza/creator/1"));
  }

  @Test
  public void reusedEngineTracksNewViewsInTheNewFactory() {
    // After the same engine is configured again, a view created later is tracked by the
    // creatorHandler the activity now holds, and the activity's pause still reaches it.
    activity.configureFlutterEngine(engine);
    CreatorWebView view = create();
    assertTrue(activity.creatorHandler.views.contains(view));
    controller.pause();
    assertTrue(shadowOf(view.webView).wasOnPauseCalled());
  }
}
