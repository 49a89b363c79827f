/*
 * Drives the welriza/native-push method channel of a Robolectric-built MainActivity the way Dart
 * calls it. It covers the notification permission flow, enrollment tickets and their confirmation,
 * per-owner status and settings, selfTest, detectZapretApps, pause and cancel, and the sealed
 * consent store. Each test gets a freshly set-up activity whose engine messenger is captured in
 * start. send pumps the main looper until a reply completes, and call and assertUnavailable check
 * success or the notification_unavailable code on top of it. Enrollment needs the permission, a
 * session nonce and a Firebase token, which enrollReady provides before token and confirm; consent
 * reopens the store to inspect what the channel persisted.
 */
package com.welriza.welriza_app;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.prefs.EncryptedPrefs;
import app.push.NotificationHelperKt;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.BinaryMessenger;
import io.sentry.CodecAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativePushChannelTest {
  /**
   * Binding used in confirmations: 64 lowercase hex characters; ticketRules shows the upper-cased
   * form does not confirm, and confirmPreferences refuses a different 64-character binding.
   */
  private static final String B = "ab".repeat(32);
  /**
   * Long enough to be accepted as a push token; ticketRules shows that the token "short" makes the
   * token call refuse.
   */
  private static final String TOKEN = "fcm-token-0123456789abcdef";
  /**
   * Holds all three preference keys; a map with only new_episode is refused in ticketRules, and
   * the token reply echoes this exact map.
   */
  private static final Map<String, Object> PREFS = Map.of("subscription_expiry", true, "new_episode", false, "person_release", true);
  private MainActivity activity;
  private BinaryMessenger messenger;

  @Before
  public void start() {
    // Installed before the activity is built, so it is already in place when the activity and
    // these tests open encrypted stores.
    AndroidKeyStoreProvider.install();
    // setup() takes the activity through create, start and resume, so the Flutter engine and its
    // channels exist before the first call.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
  }

  /**
   * Sends the call, then polls up to 2000 rounds of 5 ms, about 10 s, stopping once the reply is
   * done. An unfinished reply is returned as is, and the callers' assertions then report it with
   * the reply in the message.
   */
  private BinaryMessenger.Reply send(String method, Object arguments) throws Exception {
    BinaryMessenger.Reply reply = messenger.callFromDart("welriza/native-push", method, arguments);
    for (int i = 0; i < 2000 && !reply.isDone(); i++) {
      // Idling runs work posted to the main thread; the sleep gives background threads time to
      // post their results there.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return reply;
  }

  /**
   * Fails with the method name and the reply text unless the reply kind is success, then returns
   * the reply value.
   */
  private Object call(String method, Object arguments) throws Exception {
    BinaryMessenger.Reply reply = send(method, arguments);
    assertEquals(method + " " + reply, "success", reply.kind);
    return reply.value;
  }

  /**
   * Checks only the error code. In these tests the channel uses it for a busy permission request,
   * arguments where none are allowed, missing preconditions, malformed tickets and an unreadable
   * store.
   */
  private void assertUnavailable(String method, Object arguments) throws Exception {
    BinaryMessenger.Reply reply = send(method, arguments);
    assertEquals(method + " " + reply, "notification_unavailable", reply.code);
  }

  /**
   * Issues requestPermission without waiting and checks that it is still pending. It also checks
   * that the activity asked for POST_NOTIFICATIONS alone under request code 7286, then answers the
   * request. A single result of 0 (PERMISSION_GRANTED) also grants the permission in the shadow
   * application, so the status read back later agrees with the answer; other results leave it
   * ungranted.
   */
  private BinaryMessenger.Reply request(String[] permissions, int[] results) throws Exception {
    BinaryMessenger.Reply reply = messenger.callFromDart("welriza/native-push", "requestPermission", null);
    // A reply that is already done here would mean the channel answered without waiting for the
    // permission result.
    assertFalse(reply.isDone());
    assertEquals(7286, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    if (results.length == 1 && results[0] == 0) {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }
    answer(permissions, results);
    return reply;
  }

  /** Answers the pending request as Android does, through the permission activity's result. */
  private void answer(String[] permissions, int[] results) {
    // -1 is RESULT_OK. The names and results extras carry the answer, and empty arrays model a
    // request the user interrupted.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    // Draining the looper delivers the result to the channel so the pending reply completes.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Arguments for token: enrollment id, owner id and preferences only.
   */
  private Map<String, Object> ticket(String enrollment, long owner) {
    return Map.of("enrollment_id", enrollment, "owner_id", owner, "preferences", PREFS);
  }

  /**
   * Arguments for confirm: the ticket's fields plus the binding and the device's push token, all
   * of which must match for true.
   */
  private Map<String, Object> confirmation(String enrollment, long owner) {
    return Map.of("enrollment_id", enrollment, "owner_id", owner, "binding", B, "token", TOKEN, "preferences", PREFS);
  }

  /**
   * Meets the three preconditions token checks in ticketRules: the granted permission, a session
   * nonce and a usable Firebase token.
   */
  private void enrollReady() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The ticket is tied to this nonce; ticketRules shows that writing another nonce voids a
    // ticket that is not yet confirmed.
    new EncryptedPrefs(activity).write("nonce", "s-1");
    FirebaseMessaging.setToken(TOKEN);
  }

  private CodecAdapter consent() {
    // Opens the encrypted_push_consent file with state as its only allowed key and a 512-character
    // limit. pauseCancelsJobsAndStoreRules shows that 513 characters and other keys are refused.
    // CodecAdapter loads and saves BindingState over it.
    return new CodecAdapter(new EncryptedPrefs(activity, "encrypted_push_consent", "welriza.push-consent.v1", Set.of("state"), 512));
  }

  @Test
  public void permissionInterruptedThenGranted() throws Exception {
    // Before any request the status is unrequested, not denied.
    assertEquals("unrequested", call("getPermissionStatus", null));
    // Empty names and results leave the status unrequested, so the next request asks the system
    // again.
    assertEquals("unrequested", request(new String[0], new int[0]).value);
    BinaryMessenger.Reply granted = request(new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
    assertEquals("granted", granted.value);
    assertEquals("granted", call("getPermissionStatus", null));
    // Once answered, a request is not asked again.
    assertEquals("granted", call("requestPermission", null));
  }

  @Test
  public void permissionDeniedAndBusy() throws Exception {
    // Left pending on purpose; nothing answers it until the answer call below.
    BinaryMessenger.Reply first = messenger.callFromDart("welriza/native-push", "requestPermission", null);
    // A second request while one is pending, or one with arguments, is refused.
    assertUnavailable("requestPermission", null);
    assertUnavailable("requestPermission", Map.of());
    // -1 is PERMISSION_DENIED; the still-pending first reply completes with denied.
    answer(new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
    assertEquals("denied", first.value);
    assertEquals("denied", call("getPermissionStatus", null));
    // A denial is final as well: requestPermission returns the stored status without asking again.
    assertEquals("denied", call("requestPermission", null));
  }

  @Test
  public void consentEnrollConfirmInspect() throws Exception {
    // With no arguments, inspect reports version 1, the platform, the permission status and
    // whether a registration is stored locally.
    assertEquals(Map.of("version", 1, "platform", "android", "permission", "unrequested", "local_registration", false),
        call("inspect", null));
    // Any argument map, even an empty one, makes inspect refuse.
    assertUnavailable("inspect", Map.of());
    enrollReady();
    // A first enrollment for an owner yields operation register, echoing the token, enrollment id
    // and preferences.
    Map<?, ?> enrollment = (Map<?, ?>) call("token", ticket("e-1", 7));
    assertEquals("register", enrollment.get("operation"));
    assertEquals(TOKEN, enrollment.get("token"));
    assertEquals("e-1", enrollment.get("enrollment_id"));
    assertEquals(PREFS, enrollment.get("preferences"));
    // Confirming with matching enrollment id, owner, binding and token stores the registration,
    // which inspect then reports.
    assertEquals(true, call("confirm", confirmation("e-1", 7)));
    assertEquals(Map.of("version", 1, "platform", "android", "permission", "granted", "local_registration", true),
        call("inspect", null));
    // status is per owner: owner 7 is registered and owner 8 is not.
    assertEquals(true, ((Map<?, ?>) call("status", Map.of("owner_id", 7))).get("local_registration"));
    assertEquals(false, ((Map<?, ?>) call("status", Map.of("owner_id", 8))).get("local_registration"));
    assertEquals(PREFS, call("settings", Map.of("owner_id", 7)));
    Map<String, Object> changed = Map.of("subscription_expiry", false, "new_episode", true, "person_release", false);
    // confirmPreferences with the stored binding replaces the saved preferences, as settings then
    // shows.
    assertEquals(true, call("confirmPreferences", Map.of("binding", B, "preferences", changed)));
    assertEquals(changed, call("settings", Map.of("owner_id", 7)));
    // The device id handed out in the ticket is the one kept in the consent store.
    assertEquals(enrollment.get("device_id"), consent().loadState().identity.deviceId);
    assertEquals(TOKEN, consent().loadState().token());
    // Another enrollment for the same owner updates the binding with the same device identity.
    Map<?, ?> again = (Map<?, ?>) call("token", ticket("e-2", 7));
    assertEquals("update", again.get("operation"));
    assertEquals(enrollment.get("device_secret"), again.get("device_secret"));
    // cancel answers null and drops the pending e-2 ticket, so confirming e-2 afterwards returns
    // false.
    assertNull(call("cancel", Map.of()));
    assertEquals(false, call("confirm", confirmation("e-2", 7)));
    // pause removes the registration and its settings; the last check shows that the device
    // identity survives.
    assertEquals(true, call("pause", Map.of()));
    assertEquals(false, ((Map<?, ?>) call("inspect", null)).get("local_registration"));
    assertNull(call("settings", Map.of("owner_id", 7)));
    assertEquals(enrollment.get("device_id"), consent().loadState().identity.deviceId);
  }

  @Test
  public void selfTestAndBypassApps() throws Exception {
    // selfTest is true while notifications are enabled and false once the notification manager
    // reports them disabled.
    assertEquals(true, call("selfTest", null));
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertEquals(false, call("selfTest", null));
    // Registers one service handling android.net.VpnService and one without that filter; only the
    // first one's package is listed.
    ComponentName vpn = new ComponentName("org.example.tunnel", "org.example.tunnel.TunnelService");
    shadowOf(activity.getPackageManager()).addServiceIfNotPresent(vpn);
    shadowOf(activity.getPackageManager()).addIntentFilterForService(vpn, new IntentFilter("android.net.VpnService"));
    shadowOf(activity.getPackageManager()).addServiceIfNotPresent(new ComponentName("org.example.other", "org.example.other.SyncService"));
    assertEquals(List.of("org.example.tunnel"), call("detectZapretApps", null));
  }

  @Test
  public void ticketRules() throws Exception {
    // Without a granted permission no ticket is issued.
    assertUnavailable("token", ticket("e-1", 7));
    enrollReady();
    // Malformed owner ids and preferences are refused.
    assertUnavailable("token", ticket("e-1", 0));
    assertUnavailable("token", Map.of("enrollment_id", "e-1", "owner_id", 7, "preferences", Map.of("new_episode", true)));
    // Without a usable push token the enrollment fails.
    FirebaseMessaging.setToken("short");
    assertUnavailable("token", ticket("e-1", 7));
    // Restoring the long token lets the next ticket issue; the ticket itself is not inspected.
    FirebaseMessaging.setToken(TOKEN);
    call("token", ticket("e-1", 7));
    // Another enrollment id, another owner or a bad binding does not confirm.
    assertEquals(false, call("confirm", confirmation("e-9", 7)));
    assertEquals(false, call("confirm", confirmation("e-1", 8)));
    // A mutable copy is needed because Map.of maps cannot be changed.
    Map<String, Object> badBinding = new java.util.HashMap<>(confirmation("e-1", 7));
    // Upper-casing the hex is enough to make the binding differ, so the comparison is
    // case-sensitive.
    badBinding.put("binding", B.toUpperCase());
    assertEquals(false, call("confirm", badBinding));
    // A session nonce changed since the ticket was issued voids it.
    new EncryptedPrefs(activity).write("nonce", "s-2");
    assertEquals(false, call("confirm", confirmation("e-1", 7)));
    // A voided ticket leaves nothing stored: loadState returns null.
    assertNull(consent().loadState());
    // A ticket issued under the new nonce confirms normally.
    call("token", ticket("e-1", 7));
    assertEquals(true, call("confirm", confirmation("e-1", 7)));
    // The ticket is used up; preferences for another binding are not stored.
    assertEquals(false, call("confirm", confirmation("e-1", 7)));
    assertEquals(false, call("confirmPreferences", Map.of("binding", "cd".repeat(32), "preferences", PREFS)));
  }

  @Test
  public void pauseCancelsJobsAndStoreRules() throws Exception {
    // Scheduling directly leaves a pending job 24728 for pause to cancel.
    NotificationHelperKt.scheduleJob(activity);
    JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
    assertTrue(scheduler.getPendingJob(24728) != null);
    // Nothing queued: pausing leaves no push job behind.
    assertEquals(true, call("pause", Map.of()));
    assertNull(scheduler.getPendingJob(24728));
    // A token may hold '|' and survives the round trip; clearConsent keeps only the device identity.
    CodecAdapter store = consent();
    // The identity's third argument is the value later read back as identity.proof; the token a|b
    // holds the separator character.
    store.save(new app.binding.BindingState(7L, B, new app.push.NativePushIdentity("0".repeat(32), 0, "1".repeat(64)),
        new app.push.NativePushPreferences(true, false, true), "a|b"));
    assertEquals("a|b", store.loadState().token());
    assertEquals(7L, (long) store.loadState().ownerId);
    store.clearConsent();
    // After clearConsent, loadState still returns a state, with the binding gone and the identity
    // kept.
    assertNull(store.loadState().binding);
    assertEquals("1".repeat(64), store.loadState().identity.proof);
    // The stored value is sealed, bound to its file and key, and a tampered value is refused.
    String sealed = activity.getSharedPreferences("encrypted_push_consent", 0).getString("state", null);
    // The proof's digits do not appear in the stored text, so the state is not kept readable.
    assertFalse(sealed.contains("1111"));
    // The same key name over a different file cannot open the copied value, so the seal depends on
    // the file it was written in.
    EncryptedPrefs other = new EncryptedPrefs(activity, "encrypted_push_inbox", "welriza.push-consent.v1", Set.of("state"), 512);
    activity.getSharedPreferences("encrypted_push_inbox", 0).edit().putString("state", sealed).commit();
    expect(IllegalStateException.class, () -> other.read("state"));
    // Replacing four characters at offset 20 corrupts the sealed text. Loading then throws
    // IllegalStateException, and the channel's inspect answers notification_unavailable.
    activity.getSharedPreferences("encrypted_push_consent", 0).edit().putString("state", sealed.substring(0, 20) + "AAAA" + sealed.substring(24)).commit();
    expect(IllegalStateException.class, () -> store.loadState());
    assertUnavailable("inspect", null);
    // A key outside the allowed set, or a value over the 512-character limit, throws
    // IllegalArgumentException.
    expect(IllegalArgumentException.class, () -> store.prefs.read("inbox"));
    expect(IllegalArgumentException.class, () -> store.prefs.write("state", "x".repeat(513)));
  }

  /**
   * Requires body to throw exactly type, not a subclass, and fails if it returns normally. fail
   * throws AssertionError, an Error, so the Exception catch does not swallow it.
   */
  private static void expect(Class<? extends Exception> type, ThrowingRunnable body) {
    try {
      body.run();
      fail("expected " + type.getSimpleName());
    } catch (Exception e) {
      assertEquals(type, e.getClass());
    }
  }

  /**
   * A Runnable that may throw checked exceptions, so store calls can be passed as lambdas.
   */
  private interface ThrowingRunnable {
    void run() throws Exception;
  }
}
