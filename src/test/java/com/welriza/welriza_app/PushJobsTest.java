/*
 * Runs the push-message and token-renewal paths end to end against a local PushBackend that
 * records each request path. start registers account 7, points welriza.api.base at the backend and
 * grants the notification permission. It also stores a session nonce and cookie map and saves a
 * consent binding for owner 7 with binding B, so each test begins registered. push and newToken
 * deliver Firebase intents to NativePushMessagingService, which queues job 24728 for messages or
 * 24729 for renewals. runJob then runs that job service and reports whether it asked to be
 * rescheduled.
 */
package com.welriza.welriza_app;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import app.adapters.MultiTypeAdapter;
import app.binding.BindingState;
import app.prefs.EncryptedPrefs;
import app.push.NativePushIdentity;
import app.push.NativePushPreferences;
import app.push.RenewalRecord;
import app.push.RenewalRequest;

import io.flutter.plugin.common.BinaryMessenger;
import io.sentry.CodecAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PushBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
  /**
   * Binding of the consent state saved in start; messages carrying any other binding post nothing.
   */
  private static final String B = "ab".repeat(32);
  /**
   * Backend paths as takeRequests reports them; a refresh entry is the path, a space and the JSON
   * body.
   */
  private static final String SESSION = "/service/app-auth/v2/session";
  private static final String OVERVIEW = "/service/app-auth/v2/account/overview";
  private static final String REFRESH = "/service/app-auth/v2/account/native-push/refresh";
  private PushBackend backend;
  private MainActivity activity;
  private NotificationManager notifications;

  @Before
  public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    backend = new PushBackend();
    // Account 7 matches the owner of the binding saved below.
    backend.setAccount(7, new JSONObject().put("subscription_expiry", false).put("new_episode", true).put("person_release", false));
    System.setProperty("welriza.api.base", backend.baseUrl());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    notifications = activity.getSystemService(NotificationManager.class);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    EncryptedPrefs session = new EncryptedPrefs(activity);
    session.write("nonce", "s-1");
    // The session store holds a nonce and a JSON cookie map; sessionClear later empties it, as the
    // nonce read shows.
    session.write("cookies", "{\"wordpress_logged_in_x\":\"u|1\"}");
    // The identity's first field is the device_id that the refresh body later carries, and the
    // last argument is the current push token.
    new CodecAdapter(new EncryptedPrefs(activity, "encrypted_push_consent", "welriza.push-consent.v1", Set.of("state"), 512))
        .save(new BindingState(7L, B, new NativePushIdentity("0123456789abcdef".repeat(2), 0, "cd".repeat(32)),
            new NativePushPreferences(false, true, false), "fcm-token-0123456789abcdef"));
  }

  @After
  public void stop() {
    System.clearProperty("welriza.api.base");
  }

  /**
   * Builds a version-2 new_episode data message. The LinkedHashMap stays mutable so tests can
   * change one field, and target_url becomes the data of the tap intent.
   */
  private static Map<String, String> message(String id, String binding) {
    Map<String, String> data = new LinkedHashMap<>(Map.of("v", "2", "type", "new_episode", "notification_id", id,
        "title", "New episode", "body", "Episode 3 is out", "binding", binding));
    data.put("target_url", "https://welriza.example/watch/" + id);
    return data;
  }

  private void push(Map<String, String> data) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    // Each entry becomes a string extra of the messaging intent.
    data.forEach(intent::putExtra);
    // startCommand hands the intent to the service as the messaging system would; settle(null)
    // then idles a fixed 40 rounds.
    Robolectric.buildService(NativePushMessagingService.class, intent).create().startCommand(0, 1);
    settle(null);
  }

  private void newToken(String token) {
    Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    Robolectric.buildService(NativePushMessagingService.class, intent).create().startCommand(0, 1);
    settle(null);
  }

  /** Starts the job as JobScheduler would and waits until it finishes; returns whether it asked to be retried. */
  private boolean runJob(int id) {
    // Id 24729 selects the renewal job service; any other id runs the message job service.
    Class<? extends JobService> type = id == 24729 ? NativePushRenewalJobService.class : NativePushJobService.class;
    JobService service = Robolectric.buildService(type).create().get();
    // Only the job id matters in these parameters. onStartJob must return true, meaning the work
    // continues asynchronously and ends with jobFinished.
    assertTrue(service.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0, false,
        false, false, null, null, null)));
    settle(service);
    // The job must have called jobFinished; its reschedule flag is what runJob returns.
    assertTrue(shadowOf(service).getIsJobFinished());
    return shadowOf(service).getIsRescheduleNeeded();
  }

  private static void settle(JobService job) {
    // With no job this runs exactly 40 rounds; with a job, until it finishes or 1000 rounds of 10
    // ms pass.
    for (int i = 0; i < 1000 && (job == null ? i < 40 : !shadowOf(job).getIsJobFinished()); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private boolean pending(int id) {
    return activity.getSystemService(JobScheduler.class).getPendingJob(id) != null;
  }

  /**
   * Reads the renewal store (file encrypted_push_renewal, key renewal, up to 16384 characters); it
   * returns null once the store is cleared.
   */
  private RenewalRecord renewal() {
    return new MultiTypeAdapter(6, new EncryptedPrefs(activity, "encrypted_push_renewal", "welriza.push-renewal.v1",
        Set.of("renewal"), 16384)).loadRenewal();
  }

  private Object call(String channel, String method, Object arguments) {
    BinaryMessenger.Reply reply = activity.getFlutterEngine().dartExecutor.binaryMessenger.callFromDart(channel, method, arguments);
    // Each round is a full 40-idle settle, for at most 25 rounds; the method name labels the
    // failure.
    for (int i = 0; i < 25 && !reply.isDone(); i++) {
      settle(null);
    }
    assertEquals(method, "success", reply.kind);
    return reply.value;
  }

  @Test
  public void sessionClearDropsRegistrationInboxJobAndNotifications() {
    push(message("42", B));
    assertFalse(runJob(24728));
    assertEquals(1, notifications.getActiveNotifications().length);
    // The message job stays scheduled after a successful run, so sessionClear has a pending job to
    // cancel.
    assertTrue(pending(24728));
    assertEquals(true, ((Map<?, ?>) call("welriza/native-push", "status", Map.of("owner_id", 7))).get("local_registration"));
    // sessionClear empties the session store, drops the local registration, removes posted
    // notifications and unschedules job 24728.
    assertNull(call("welriza/checkout", "sessionClear", null));
    assertNull(call("welriza/checkout", "sessionRead", Map.of("key", "nonce")));
    assertEquals(false, ((Map<?, ?>) call("welriza/native-push", "status", Map.of("owner_id", 7))).get("local_registration"));
    assertEquals(0, notifications.getActiveNotifications().length);
    assertFalse(pending(24728));
  }

  @Test
  public void messageBecomesOneNotification() {
    push(message("42", B));
    assertTrue(pending(24728));
    assertFalse(runJob(24728));
    StatusBarNotification[] shown = notifications.getActiveNotifications();
    assertEquals(1, shown.length);
    // The tag is welriza-native: followed by the notification id, so a repeated id cannot post a
    // second notification.
    assertEquals("welriza-native:42", shown[0].getTag());
    // Tapping opens MainActivity with ACTION_VIEW and the message's target_url as data.
    Intent tap = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals("https://welriza.example/watch/42", tap.getDataString());
    // The job leased the session before posting.
    assertEquals(List.of(SESSION, OVERVIEW), backend.takeRequests());
    notifications.cancelAll();
    // The same message again, a notification message and another binding's message post nothing.
    push(message("42", B));
    Map<String, String> notification = message("44", B);
    // A gcm.notification key marks a notification message rather than a data-only one.
    notification.put("gcm.notification.title", "New episode");
    push(notification);
    push(message("45", "cd".repeat(32)));
    runJob(24728);
    assertEquals(0, notifications.getActiveNotifications().length);
    // Nothing new was queued, so the job made no backend requests.
    assertEquals(List.of(), backend.takeRequests());
  }

  @Test
  public void invalidDataIsNotQueuedAndUnreachableBackendRetries() {
    // Each variant breaks one rule: version 1, a blank title, an extra image key, a 1025-character
    // body, the person_release type, or notification id 0.
    Map<String, String> v1 = message("50", B);
    v1.put("v", "1");
    Map<String, String> blank = message("51", B);
    blank.put("title", " ");
    Map<String, String> extra = message("52", B);
    extra.put("image", "x");
    Map<String, String> longBody = message("53", B);
    longBody.put("body", "b".repeat(1025));
    Map<String, String> type = message("54", B);
    type.put("type", "person_release");
    for (Map<String, String> data : List.of(v1, blank, extra, longBody, type, message("0", B))) {
      push(data);
    }
    runJob(24728);
    // None of them reached the queue: no notification and no backend request.
    assertEquals(0, notifications.getActiveNotifications().length);
    assertEquals(List.of(), backend.takeRequests());
    // With the backend unreachable the lease fails retryably: the entry stays and the job asks to be retried.
    push(message("55", B));
    // Points the API at a loopback port where no backend is running, so the session lease cannot
    // connect.
    System.setProperty("welriza.api.base", "http://127.0.0.1:1");
    assertTrue(runJob(24728));
    assertEquals(0, notifications.getActiveNotifications().length);
    System.setProperty("welriza.api.base", backend.baseUrl());
    // With the backend restored, the entry kept from the failed run is posted.
    assertFalse(runJob(24728));
    assertEquals("welriza-native:55", notifications.getActiveNotifications()[0].getTag());
  }

  @Test
  public void newTokenRenewsOnce() throws Exception {
    newToken("fcm-token-renewed-0000000001");
    assertTrue(pending(24729));
    assertFalse(runJob(24729));
    List<String> requests = backend.takeRequests();
    // The renewal job leases the session, posts the refresh, then reads the account overview, in
    // that order.
    assertEquals(SESSION, requests.get(0));
    assertEquals(OVERVIEW, requests.get(2));
    assertTrue(requests.get(1).startsWith(REFRESH + " "));
    JSONObject body = new JSONObject(requests.get(1).substring(REFRESH.length() + 1));
    assertEquals(B, body.getString("binding"));
    // The first renewal for this binding carries sequence 1.
    assertEquals(1, body.getLong("sequence"));
    assertEquals("fcm-token-renewed-0000000001", body.getString("token"));
    assertEquals("0123456789abcdef".repeat(2), body.getString("device_id"));
    // The receipt is stored; a second run sends nothing.
    assertEquals(1, renewal().epoch);
    // epoch now holds the acknowledged sequence, and no renewal is left pending; the later test
    // shows epoch 7 after sequence 7 succeeds.
    assertNull(renewal().renewal);
    assertFalse(runJob(24729));
    assertEquals(List.of(), backend.takeRequests());
  }

  @Test
  public void wrongBindingRefusedRejectedSequenceRetried() {
    // The backend now answers refresh with a different binding.
    backend.setWrongBinding(true);
    newToken("fcm-token-renewed-0000000002");
    // The reply naming another binding is refused: no receipt, and the request is dropped, not retried.
    assertFalse(runJob(24729));
    // Session, refresh and overview: all three requests were still made.
    assertEquals(3, backend.takeRequests().size());
    assertNull(renewal().renewal);
    backend.setWrongBinding(false);
    backend.setLastSequence(B, 5);
    newToken("fcm-token-renewed-0000000003");
    // The backend is ahead (5): sequence 2 is rejected with 6, kept as 7 and retried later.
    assertTrue(runJob(24729));
    RenewalRequest retry = renewal().renewal;
    // The kept request carries sequence 7, one past the 6 the backend reported.
    assertEquals(7, retry.sequence);
    assertEquals(1, retry.kind);
    backend.takeRequests();
    assertFalse(runJob(24729));
    // Index 1 is the refresh request, which now sends sequence 7.
    assertTrue(backend.takeRequests().get(1).contains("\"sequence\":7"));
    assertNull(renewal().renewal);
    assertEquals(7, renewal().epoch);
  }

  @Test
  public void notificationsDisabledJobsFinishWithoutWork() {
    push(message("60", B));
    newToken("fcm-token-renewed-0000000004");
    // Both jobs are queued before notifications are turned off, so each run meets the disabled
    // state.
    assertTrue(pending(24728) && pending(24729));
    shadowOf(notifications).setNotificationsEnabled(false);
    assertFalse(runJob(24728));
    assertFalse(runJob(24729));
    assertEquals(0, notifications.getActiveNotifications().length);
    // Neither job contacted the backend.
    assertEquals(List.of(), backend.takeRequests());
    // The renewal store is cleared, as DispatchTask 7 does when notifications are off.
    assertNull(renewal());
  }
}
