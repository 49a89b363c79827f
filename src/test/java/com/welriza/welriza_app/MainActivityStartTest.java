/*
 * Builds MainActivity once and checks that each listed method channel has a handler and answers
 * one call, including unknown method names. It also checks that both platform view factories are
 * registered.
 */
package com.welriza.welriza_app;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.BinaryMessenger;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
  @Test
  public void startsAndEveryChannelAnswers() throws Exception {
    AndroidKeyStoreProvider.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FlutterEngine engine = activity.getFlutterEngine();
    BinaryMessenger messenger = engine.dartExecutor.binaryMessenger;
    // Each pair is a channel and a method; "unknown" names must still get a reply of some kind.
    String[][] calls = {
      {"welriza/app", "getCachedPublicCatalog"},
      {"welriza/entry-link", "consumePendingPath"},
      {"welriza/resume-frames", "unknown"},
      {"welriza/native-push", "getPermissionStatus"},
      {"welriza/app-update", "status"},
      {"welriza/checkout", "takeOrderLink"},
      {"welriza/player", "unknown"},
    };
    for (String[] call : calls) {
      assertTrue(call[0], messenger.hasHandler(call[0]));
      BinaryMessenger.Reply reply = messenger.callFromDart(call[0], call[1], null);
      // Some channels reply later, so the loop idles the main looper and sleeps 5 ms, up to 2000
      // times (about ten seconds), before requiring a reply.
      for (int i = 0; i < 2000 && !reply.isDone(); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
      }
      assertTrue(call[0], reply.isDone());
    }
    assertNotNull(engine.platformViewsController.registry.factories.get("welriza/creator"));
    assertNotNull(engine.platformViewsController.registry.factories.get("welriza/site-party"));
  }
}
