/*
 * Hosts the Flutter UI and connects native features to Dart over method channels: app updates,
 * checkout, entry links, resume frames, push permission and diagnostics, playback, a catalog
 * cache, and two platform-view factories. configureFlutterEngine can run more than once, so for
 * most components it first tears down the instance left by an earlier run before building one
 * bound to the current engine's messenger. onDestroy repeats that teardown and also detaches the
 * remaining channels. The resume, pause, stop and focus callbacks switch enabled or active flags
 * on the creator views, updater, playback session and site-party view. Activity and permission
 * results are routed by request code to the site-party view or the notification permission
 * manager.
 */
package com.welriza.welriza_app;

import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import d1.i0_2;

import messaging.DeepLinkHandler;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.AppUpdater;
import app.push.CheckoutChannel;
import app.push.CreatorViewFactory;
import app.push.CreatorWebView;
import app.push.NativeDownloadBridge;
import app.push.PlayerController;
import app.push.PushPermissionManager;
import app.push.ChannelHandler;
import app.push.ResultCallback;
import app.push.ResumeFrameStore;
import app.push.SitePartyViewFactory;
import app.push.WebViewHost;

import app.prefs.EncryptedPrefs;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterFragmentActivity {
  /**
   * Matched in onActivityResult to send file-chooser results to the site-party view held in
   * pendingView. The permission codes 20051 (site-party) and 7286 (notifications) are matched as
   * literals in onRequestPermissionsResult.
   */
  private static final int NATIVE_PLAYBACK_CHOOSER_REQUEST = 20052;
  public AppUpdater appBridge;
  public CheckoutChannel webBridge;
  public MethodChannel appChannel;
  /**
   * Built with the activity rather than in configureFlutterEngine. A path recorded from the launch
   * intent or from onNewIntent therefore survives engine reconfiguration until Dart consumes it.
   */
  public final DeepLinkHandler deepLinkHandler = new DeepLinkHandler(13);
  public MethodChannel entryLinkChannel;
  public ResumeFrameStore resumeFrameHandler;
  public MethodChannel resumeFramesChannel;
  public PushPermissionManager notificationHandler;
  public MethodChannel nativePushChannel;
  public NativeDownloadBridge pushHandler;
  public PlayerController engineSession;
  public CreatorViewFactory creatorHandler;
  public SitePartyViewFactory sitePartyHandler;
  // Read by FlutterAction kind 1, which nothing builds; nothing sets it, so it stays null.
  public Controller controller;

  public static final class Controller {
    public boolean isActive;

    public void finish() {
      isActive = false;
    }
  }

  @Override
  public final void configureFlutterEngine(FlutterEngine flutterEngine) {
    // hostFragment can be null here, so the fragment is looked up by its "flutter_fragment" tag
    // instead.
    FlutterFragment fragment = this.hostFragment;
    if (fragment == null) {
      fragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
    }
    // Plugins are registered when no fragment is found or when the fragment's engine was not
    // supplied by the host. With a host-supplied engine, registration is skipped.
    if (fragment == null || !fragment.delegate.engineFromHost) {
      GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
    // The earlier updater is cancelled, marked disposed, detached from its channel and has its
    // executor shut down. This stops its calls and background work before the replacement attaches
    // to the same engine.
    AppUpdater previousAppBridge = appBridge;
    if (previousAppBridge != null) {
      previousAppBridge.cancel();
      previousAppBridge.disposed = true;
      previousAppBridge.channel.setMethodCallHandler(null);
      previousAppBridge.executor.shutdown();
    }
    appBridge = new AppUpdater(this, flutterEngine.dartExecutor.binaryMessenger);
    CheckoutChannel previousWebBridge = webBridge;
    if (previousWebBridge != null) {
      previousWebBridge.channel.setMethodCallHandler(null);
    }
    webBridge = new CheckoutChannel(this, flutterEngine.dartExecutor.binaryMessenger);
    appChannel = new MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "welriza/app");
    // Records the launch intent's action and data. A null intent passes two nulls. Dart collects
    // the result through consumePendingPath on the entry-link channel.
    deepLinkHandler.handleIntent(getIntent() != null ? getIntent().getAction() : null, getIntent() != null ? getIntent().getDataString() : null);
    entryLinkChannel = new MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "welriza/entry-link");
    entryLinkChannel.setMethodCallHandler(
        (call, result) -> {
          // Only consumePendingPath is served; any other method name answers notImplemented.
          if ("consumePendingPath".equals(call.method)) {
            result.success(deepLinkHandler.consumePendingPath());
          } else {
            result.notImplemented();
          }
        });

    // The catalog cache is a plain preferences file holding a single "raw" key. The encrypted
    // store is shared by ResumeFrameStore, PushPermissionManager and NativeDownloadBridge.
    SharedPreferences catalogCache = getSharedPreferences("public_catalog", MODE_PRIVATE);
    EncryptedPrefs store = new EncryptedPrefs(this);
    // The old store is marked closed and its channel detached before the new store takes over the
    // "welriza/resume-frames" channel.
    if (resumeFrameHandler != null) {
      resumeFrameHandler.closed = true;
    }
    if (resumeFramesChannel != null) {
      resumeFramesChannel.setMethodCallHandler(null);
    }
    resumeFrameHandler = new ResumeFrameStore(getApplicationContext(), store);
    resumeFramesChannel = new MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "welriza/resume-frames");
    resumeFramesChannel.setMethodCallHandler(resumeFrameHandler);

    if (notificationHandler != null) {
      notificationHandler.cancel();
    }
    notificationHandler = new PushPermissionManager(this, store);
    nativePushChannel = new MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "welriza/native-push");
    // getPermissionStatus is answered here directly. selfTest and detectZapretApps answer false or
    // an empty list while pushHandler is null. requestPermission and unknown methods go to
    // ChannelHandler kind 1. pushHandler is read at call time, so each call sees the latest
    // instance.
    nativePushChannel.setMethodCallHandler(
        (call, result) -> {
          if ("getPermissionStatus".equals(call.method)) {
            result.success(notificationHandler.getPermissionStatus());
          } else if ("requestPermission".equals(call.method)) {
            new ChannelHandler(this, 1).onMethodCall(call, result);
          } else if ("selfTest".equals(call.method)) {
            result.success(pushHandler != null && pushHandler.selfTest());
          } else if ("detectZapretApps".equals(call.method)) {
            result.success(pushHandler != null ? pushHandler.detectZapretApps() : new ArrayList<>());
          } else {
            new ChannelHandler(this, 1).onMethodCall(call, result);
          }
        });

    // The previous bridge is marked released and OfflineOwnerChanged(true) is called on it. Its
    // task queue is then cancelled before the bridge is replaced.
    if (pushHandler != null) {
      pushHandler.released = true;
      pushHandler.OfflineOwnerChanged(true);
      pushHandler.taskQueue.cancel();
    }
    Context pushContext = getApplicationContext();
    // System services are passed as suppliers, so they are looked up only when the bridge asks.
    // The notification service comes from the activity; the JobScheduler comes from the
    // application context captured above.
    pushHandler =
        new NativeDownloadBridge(
            this,
            store,
            () -> MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE),
            () -> pushContext.getSystemService(JobScheduler.class));
    if (engineSession != null) {
      engineSession.release();
    }
    // The new session is given the current pushHandler, so pushHandler must be rebuilt before this
    // line.
    engineSession = new PlayerController(this, flutterEngine, pushHandler);
    appChannel.setMethodCallHandler(
        (call, result) -> {
          switch (call.method) {
            case "enterFullscreen":
              engineSession.setFullscreen(true);
              result.success(null);
              break;
            case "exitFullscreen":
              engineSession.setFullscreen(false);
              result.success(null);
              break;
            case "startPlayback":
              // Checks the arguments before starting playback. url and accessToken must be
              // strings; entryToken may be absent or a string. For example, {url:"u",
              // accessToken:"t"} starts playback with a null entryToken, while accessToken 5
              // yields invalid_args. On success the session receives result and answers it itself.
              Object url = call.argument("url");
              Object access = call.argument("accessToken");
              Object entryToken = call.argument("entryToken");
              if (url instanceof String
                  && access instanceof String
                  && (entryToken == null || entryToken instanceof String)) {
                engineSession.startPlayback(
                    (String) url, (String) access, (String) entryToken, result);
              } else {
                result.error("invalid_args", "Expected signed URL and access token", null);
              }
              break;
            case "stopPlayback":
              engineSession.release();
              result.success(null);
              break;
            case "getCachedPublicCatalog":
              // Answers null when nothing has been cached yet.
              result.success(catalogCache.getString("raw", null));
              break;
            case "setCachedPublicCatalog":
              Object raw = call.arguments();
              // commit writes synchronously and returns false on failure. A non-string argument,
              // such as null or a map, and a failed write both produce catalog_cache_failed. Only
              // a stored string succeeds.
              if (!(raw instanceof String) || !catalogCache.edit().putString("raw", (String) raw).commit()) {
                result.error(
                    "catalog_cache_failed",
                    "Public catalog cache is not ready",
                    null);
              } else {
                result.success(null);
              }
              break;
            default:
              result.notImplemented();
          }
        });

    if (creatorHandler != null) {
      // Disposal runs over a snapshot list of the view set, and the set is cleared afterwards.
      // onDestroy uses the same loop.
      Set views = creatorHandler.views;
      Iterator iterator = CollectionsKt.toList(views).iterator();
      while (iterator.hasNext()) {
        ((CreatorWebView) iterator.next()).dispose();
      }
      views.clear();
    }
    CreatorViewFactory newCreatorHandler = new CreatorViewFactory(this, flutterEngine.dartExecutor.binaryMessenger);
    HashMap viewTypeRegistry =
        flutterEngine.platformViewsController.registry.factories;
    // A registration left from an earlier configuration of a reused engine is replaced, so new views
    // reach the factory that the activity tracks.
    viewTypeRegistry.put("welriza/creator", newCreatorHandler);
    creatorHandler = newCreatorHandler;

    // The current site-party view is disposed. Its three view references are cleared and the
    // channel detached, so pending results cannot reach a view from the earlier engine.
    if (sitePartyHandler != null) {
      WebViewHost currentView = sitePartyHandler.currentView;
      if (currentView != null) {
        currentView.dispose();
      }
      sitePartyHandler.currentView = null;
      sitePartyHandler.previousView = null;
      sitePartyHandler.pendingView = null;
      sitePartyHandler.channel.setMethodCallHandler(null);
    }
    SitePartyViewFactory newSitePartyHandler = new SitePartyViewFactory(this, flutterEngine.dartExecutor.binaryMessenger);
    HashMap sitePartyRegistry =
        flutterEngine.platformViewsController.registry.factories;
    sitePartyRegistry.put("welriza/site-party", newSitePartyHandler);
    sitePartyHandler = newSitePartyHandler;
  }

  @Override
  public final void onDestroy() {
    // Mirrors the teardown in configureFlutterEngine. It also detaches the checkout, native-push
    // and entry-link handlers and turns fullscreen off before releasing the playback session.
    // super.onDestroy runs last.
    if (creatorHandler != null) {
      Set views = creatorHandler.views;
      Iterator iterator = CollectionsKt.toList(views).iterator();
      while (iterator.hasNext()) {
        ((CreatorWebView) iterator.next()).dispose();
      }
      views.clear();
    }
    if (resumeFrameHandler != null) {
      resumeFrameHandler.closed = true;
    }
    if (resumeFramesChannel != null) {
      resumeFramesChannel.setMethodCallHandler(null);
    }
    if (appBridge != null) {
      appBridge.cancel();
      appBridge.disposed = true;
      appBridge.channel.setMethodCallHandler(null);
      appBridge.executor.shutdown();
    }
    if (sitePartyHandler != null) {
      WebViewHost currentView = sitePartyHandler.currentView;
      if (currentView != null) {
        currentView.dispose();
      }
      sitePartyHandler.currentView = null;
      sitePartyHandler.previousView = null;
      sitePartyHandler.pendingView = null;
      sitePartyHandler.channel.setMethodCallHandler(null);
    }
    if (webBridge != null) {
      webBridge.channel.setMethodCallHandler(null);
    }
    if (nativePushChannel != null) {
      nativePushChannel.setMethodCallHandler(null);
    }
    if (notificationHandler != null) {
      notificationHandler.cancel();
    }
    if (entryLinkChannel != null) {
      entryLinkChannel.setMethodCallHandler(null);
    }
    if (pushHandler != null) {
      pushHandler.released = true;
      pushHandler.OfflineOwnerChanged(true);
      pushHandler.taskQueue.cancel();
    }
    if (engineSession != null) {
      engineSession.setFullscreen(false);
    }
    if (engineSession != null) {
      engineSession.release();
    }
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Dart is signalled "available" only when handleIntent returns true and the entry-link channel
    // exists, and then calls consumePendingPath. Before the engine is configured, the path simply
    // stays pending.
    if (deepLinkHandler.handleIntent(intent.getAction(), intent.getDataString()) && entryLinkChannel != null) {
      entryLinkChannel.invokeMethod("available", null, null);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Reactivates every creator view from a snapshot list and marks the updater and session
    // enabled. Fullscreen is reapplied if the session was fullscreen.
    if (creatorHandler != null) {
      creatorHandler.enabled = true;
      Iterator iterator = CollectionsKt.toList(creatorHandler.views).iterator();
      while (iterator.hasNext()) {
        ((CreatorWebView) iterator.next()).setActive(true);
      }
    }
    if (appBridge != null) {
      appBridge.resumed = true;
    }
    if (engineSession != null) {
      engineSession.enabled = true;
      if (engineSession.fullscreen) {
        engineSession.setFullscreen(true);
      }
    }
    if (sitePartyHandler != null) {
      sitePartyHandler.startImmediately = true;
      WebViewHost currentView = sitePartyHandler.currentView;
      if (currentView != null) {
        currentView.onVisibilityChanged(true);
      }
    }
  }

  @Override
  public final void onPause() {
    if (creatorHandler != null) {
      creatorHandler.enabled = false;
      Iterator iterator = CollectionsKt.toList(creatorHandler.views).iterator();
      while (iterator.hasNext()) {
        ((CreatorWebView) iterator.next()).setActive(false);
      }
    }
    if (appBridge != null) {
      appBridge.resumed = false;
    }
    if (engineSession != null) {
      engineSession.enabled = false;
      // The player calls run only when a player exists. The keep-screen-on state is then
      // recomputed with enabled already false.
      i0_2 player = engineSession.player;
      if (player != null) {
        player.I();
        player.F(1, false);
      }
      engineSession.updateKeepScreenOn();
      if (engineSession.fullscreen) {
        engineSession.setFullscreen(true);
      }
    }
    if (sitePartyHandler != null) {
      sitePartyHandler.startImmediately = false;
      WebViewHost currentView = sitePartyHandler.currentView;
      if (currentView != null) {
        currentView.onVisibilityChanged(false);
      }
    }
    super.onPause();
  }

  @Override
  public final void onStop() {
    try {
      // For a live site-party view, this denies the active permission request and every queued
      // one, and clears any stored grant. It then posts a suspend message over the page's message
      // port and pauses the WebView. super.onStop runs only after this work.
      if (sitePartyHandler != null) {
        WebViewHost sitePartyWebView = sitePartyHandler.currentView;
        if (sitePartyWebView != null && !sitePartyWebView.isClosed) {
          PermissionRequest activeRequest = sitePartyWebView.pendingPermission;
          if (activeRequest != null) {
            activeRequest.deny();
          }
          sitePartyWebView.pendingPermission = null;
          sitePartyWebView.pendingGrant = null;
          Object queued;
          // pollFirst returns null once the deque is empty, which ends the loop.
          while ((queued = ((ArrayDeque) sitePartyWebView.requestQueue.target).pollFirst()) != null) {
            ((PermissionRequest) queued).deny();
          }
          WebMessagePort port = sitePartyWebView.messagePort;
          if (port != null) {
            // The posted text is {"type":"welriza:site-party-suspend","channel":<channelName>}.
            port.postMessage(new WebMessage(new JSONObject()
                .put("type", "welriza:site-party-suspend").put("channel", sitePartyWebView.channelName).toString()));
          }
          sitePartyWebView.webView.onPause();
        }
      }
      super.onStop();
    } catch (JSONException exception) {
      // JSONObject.put declares JSONException, so it is rethrown unchecked instead of being
      // wrapped.
      throw sneakyThrow(exception);
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Fullscreen is reapplied on regaining focus only while the session is enabled. The
      // site-party view's system UI is hidden again each time focus returns.
      if (engineSession != null && engineSession.enabled && engineSession.fullscreen) {
        engineSession.setFullscreen(true);
      }
      if (sitePartyHandler != null) {
        WebViewHost sitePartyWebView = sitePartyHandler.currentView;
        if (sitePartyWebView != null) {
          sitePartyWebView.hideSystemUi();
        }
      }
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // pendingView is cleared before anything else, so each chooser launch delivers at most one
    // result. The callback is also cleared before use. It receives null whenever the selection is
    // rejected, so the page's chooser always gets an answer once a callback was pending.
    if (sitePartyHandler != null && requestCode == NATIVE_PLAYBACK_CHOOSER_REQUEST) {
      WebViewHost sitePartyWebView = sitePartyHandler.pendingView;
      sitePartyHandler.pendingView = null;
      if (sitePartyWebView != null) {
        ValueCallback callback = sitePartyWebView.fileChooserCallback;
        if (callback != null) {
          sitePartyWebView.fileChooserCallback = null;
          Uri selected = data != null ? data.getData() : null;
          ClipData clipData = data != null ? data.getClipData() : null;
          // No clip data, or a clip with one item, counts as a single pick. A clip with three
          // items makes this false, and null is delivered.
          boolean singleSelection = clipData == null || clipData.getItemCount() <= 1;
          Uri[] uris = null;
          // A file is handed over only if all of these hold: the view is alive, the page is still
          // at the URL that opened the chooser, the result is RESULT_OK, at most one item was
          // picked, and a URI is present.
          if (!sitePartyWebView.isClosed
              && Objects.equals(sitePartyWebView.webView.getUrl(), sitePartyWebView.entryUrl)
              && resultCode == RESULT_OK
              && singleSelection
              && selected != null) {
            // Принимается только content:// URI с авторити, без управляющих символов, user-info и фрагмента.
            String uriString = selected.toString();
            boolean accepted = false;
            try {
              URI uri = new URI(uriString);
              if (uriString.length() <= 8192) {
                boolean hasControlChar = false;
                for (int i = 0; i < uriString.length(); i++) {
                  if (uriString.charAt(i) < ' ') {
                    hasControlChar = true;
                    break;
                  }
                }
                if (!hasControlChar && Objects.equals(uri.getScheme(), "content")) {
                  String rawAuthority = uri.getRawAuthority();
                  accepted = rawAuthority != null
                      && !StringsKt.isBlank(rawAuthority)
                      && uri.getRawUserInfo() == null
                      && uri.getRawFragment() == null;
                }
              }
            } catch (Exception exception) {
              accepted = false;
            }
            if (accepted) {
              uris = new Uri[] {selected};
            }
          }
          callback.onReceiveValue(uris);
        }
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // The view is taken from previousView, which is then cleared, so a result is applied once. It
    // is ignored unless the view is still prompting.
    if (sitePartyHandler != null && requestCode == 20051) {
      WebViewHost sitePartyWebView = sitePartyHandler.previousView;
      sitePartyHandler.previousView = null;
      if (sitePartyWebView != null && sitePartyWebView.isPrompting) {
        PermissionRequest request = sitePartyWebView.promptRequest;
        Object expected = sitePartyWebView.pendingState;
        // Grant codes are boxed into a List so they can be compared with the expected list.
        List requested = ArraysKt.asList(permissions);
        List results;
        if (grantResults.length == 0) {
          results = CollectionsKt.emptyList();
        } else if (grantResults.length == 1) {
          results = CollectionsKt.listOf(grantResults[0]);
        } else {
          ArrayList<Integer> boxed = new ArrayList<>(grantResults.length);
          for (int grantResult : grantResults) {
            boxed.add(grantResult);
          }
          results = boxed;
        }
        // The expected list must be non-empty and equal, in order, to the requested names, with
        // one result per name. Every result must also be 0 (granted). For example, expected
        // [CAMERA, RECORD_AUDIO] with results [0, -1] gives false. An empty grantResults from an
        // interrupted dialog fails the size check.
        boolean granted =
            !((Collection) expected).isEmpty()
                && requested.equals(expected)
                && results.size() == ((List) expected).size();
        if (granted) {
          for (Object grantResult : results) {
            if (((Number) grantResult).intValue() != 0) {
              granted = false;
              break;
            }
          }
        }
        // The prompt state is reset before delivery, so a later result for this view finds
        // isPrompting false and is ignored.
        sitePartyWebView.isPrompting = false;
        sitePartyWebView.promptRequest = null;
        sitePartyWebView.pendingState = CollectionsKt.emptyList();
        // The outcome applies only if the same request is still active. An inactive view keeps it
        // in pendingGrant. A replaced request is abandoned.
        if (sitePartyWebView.pendingPermission == request && request != null) {
          if (sitePartyWebView.isVisible) {
            sitePartyWebView.finishPermissionRequest(granted);
            return;
          }
          sitePartyWebView.pendingGrant = granted;
          return;
        }
        // Reached when the request was replaced or is null. The stale outcome is dropped and the
        // next queued permission is started.
        sitePartyWebView.processNextPermission();
      }
      return;
    }
    // Any code other than 7286, or the absence of a permission manager, falls through to the
    // default handling.
    if (notificationHandler == null || requestCode != 7286) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    ResultCallback callback = notificationHandler.pendingRequest;
    notificationHandler.pendingRequest = null;
    // Empty arrays mean the request was interrupted. The callback gets "unrequested" with false,
    // and the "requested" flag is left unchanged.
    if (permissions.length == 0 && grantResults.length == 0) {
      if (callback != null) {
        callback.deliver("unrequested", false);
      }
      return;
    }
    // Counts as answered only when exactly POST_NOTIFICATIONS was asked for and one result came
    // back. The "requested" flag is then saved and the current status is delivered with false.
    // Otherwise the callback gets null with true.
    boolean answered =
        Arrays.equals(permissions, new String[] {"android.permission.POST_NOTIFICATIONS"})
            && grantResults.length == 1;
    if (answered) {
      notificationHandler.prefs.edit().putBoolean("requested", true).apply();
    }
    if (callback != null) {
      callback.deliver(answered ? notificationHandler.getPermissionStatus() : null, !answered);
    }
  }

  // Пробрасывает checked-исключение без обёртки.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, and the cast is erased, so a checked
    // exception escapes undeclared. The method never returns; its return type lets callers write
    // throw.
    throw (T) thrown;
  }
}
