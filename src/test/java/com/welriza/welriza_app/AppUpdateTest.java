/*
 * Drives the app-update method channel end to end under Robolectric. Each test starts a local
 * UpdateServer, points the manifest property at it, builds MainActivity and fakes the package
 * manager. It then issues channel calls and polls "status" until the background work settles.
 * Replies arrive only after the main looper is idled, so every call goes through call().
 * releaseRules checks the release-number rule, the download URL filter and the verified stream
 * copy directly, without the channel.
 */
package com.welriza.welriza_app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import app.update.ReleaseRulesKt;
import app.util.AppUtils;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import server.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** welriza/app-update against the local update server, through MainActivity; then the release rules. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private MainActivity activity;
  private BinaryMessenger messenger;
  /**
   * Created in start for each test and stopped in stop.
   */
  private UpdateServer server;

  /**
   * What the device's package manager answers: the installed package (code, version, one signer),
   * the archive the update would parse at the download paths (code archiveCode, same signer), and
   * the install grant.
   */
  static void setUpDevice(MainActivity activity, long installedCode, long archiveCode, boolean canInstall) {
    // The installed package and the archive share one SigningInfo, so any signer comparison
    // between them matches.
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    SigningInfo signer = new SigningInfo();
    shadowOf(signer).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
    PackageInfo installed = pm.getInternalMutablePackageInfo(activity.getPackageName());
    installed.setLongVersionCode(installedCode);
    // Derived from the code: 2005 % 1000 is 5, giving "1.0.5", the installedVersion the first test
    // expects.
    installed.versionName = "1.0." + installedCode % 1000;
    installed.signingInfo = signer;
    PackageInfo archive = new PackageInfo();
    archive.packageName = activity.getPackageName();
    archive.setLongVersionCode(archiveCode);
    archive.signingInfo = signer;
    // The archive is registered under both release.part and release.apk, so a parse at either
    // download path sees the same code and signer.
    for (String name : new String[] {"release.part", "release.apk"}) {
      pm.setPackageArchiveInfo(new File(activity.appBridge.workDir, name).getPath(), archive);
    }
    // With false, install first sends the user to the unknown-sources settings screen; the first
    // test flips it to true later.
    pm.setCanRequestPackageInstalls(canInstall);
  }

  @Before
  public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    // The first argument matches the 131072 bytes the first test expects as the release size.
    server = new UpdateServer(131072, 262144);
    // System properties are JVM-wide, so the manifest URL is set before the activity is built and
    // cleared in stop so later tests do not inherit it.
    System.setProperty("welriza.update.manifest", server.manifestUrl());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
    // Installed code 2005 with archive code 2007 is what finalRelease(2005, 7) yields, so a
    // release numbered 7 matches the archive the package manager reports; the install grant starts
    // off.
    setUpDevice(activity, 2005, 2007, false);
  }

  @After
  public void stop() {
    System.clearProperty("welriza.update.manifest");
    server.stop();
  }

  /**
   * The reply stays pending until the main looper is idled; a non-success reply fails with the
   * method name, and the value is the status map.
   */
  private Map<?, ?> call(String method) {
    BinaryMessenger.Reply reply = messenger.callFromDart("welriza/app-update", method, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(method, "success", reply.kind);
    return (Map<?, ?>) reply.value;
  }

  /** Polls status until the state is no longer checking, downloading or verifying. */
  private Map<?, ?> settled() throws InterruptedException {
    Map<?, ?> status = call("status");
    // Gives up after 1000 polls of 10 ms, about ten seconds, and returns the last status either
    // way, so the caller's assertion shows a stuck state.
    for (int i = 0; i < 1000 && List.of("checking", "downloading", "verifying").contains(status.get("state")); i++) {
      Thread.sleep(10);
      status = call("status");
    }
    return status;
  }

  /** Polls status until the download reports its first bytes. */
  private Map<?, ?> receiving() throws InterruptedException {
    Map<?, ?> status = call("status");
    // "total" appears in the status only once the download has reported bytes; bounded at 1000
    // polls of 5 ms.
    for (int i = 0; i < 1000 && !status.containsKey("total"); i++) {
      Thread.sleep(5);
      status = call("status");
    }
    return status;
  }

  private List<String> files() {
    List<String> names = new ArrayList<>();
    String[] list = activity.appBridge.workDir.list();
    // File.list answers null when the work directory does not exist, which counts as no files.
    for (int i = 0; list != null && i < list.length; i++) {
      names.add(list[i]);
    }
    return names;
  }

  @Test
  public void checkDownloadAndInstallTheRelease() throws Exception {
    // With the fourth argument 6 the check reports required true; the next test passes 0 and sees
    // false.
    server.setRelease(7, "1.0.7", "Faster start", 6, false);
    // check answers at once with "checking" plus the installed version and code set up in
    // setUpDevice.
    Map<?, ?> status = call("check");
    assertEquals("checking", status.get("state"));
    assertEquals("1.0.5", status.get("installedVersion"));
    assertEquals(2005L, status.get("installedCode"));
    status = settled();
    assertEquals("available", status.get("state"));
    assertEquals("1.0.7", status.get("version"));
    assertEquals("Faster start", status.get("notes"));
    // Matches the 131072 given to the UpdateServer in start.
    assertEquals(131072L, status.get("bytes"));
    assertEquals(true, status.get("required"));

    // download answers "downloading" with received 0 before any byte arrives; receiving then waits
    // for the total.
    status = call("download");
    assertEquals("downloading", status.get("state"));
    assertEquals(0L, status.get("received"));
    status = receiving();
    assertEquals("downloading", status.get("state"));
    assertEquals(131072L, status.get("total"));
    assertTrue((Long) status.get("received") > 0);
    assertEquals("ready", settled().get("state"));
    // After verification only release.apk remains; the release.part present mid-download is gone.
    assertEquals(List.of("release.apk"), files());

    // With the install grant off, install answers "permission" and opens the unknown-sources
    // settings for this package.
    status = call("install");
    assertEquals("permission", status.get("state"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.welriza.welriza_app", settings.getDataString());

    // Once the grant is on, the next install answers ready and starts the package installer view.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("ready", call("install").get("state"));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/vnd.android.package-archive", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = view.getData();
    // The content URI is handed out with read permission, and the provider behind it must report
    // the apk MIME type and a size of 131072, and serve the exact server bytes for release 7.
    assertTrue(uri.toString(), uri.toString().startsWith("content://com.welriza.welriza_app.updates/app-update/"));
    assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
    try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(131072L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r")) {
      assertArrayEquals(server.apk(7), new FileInputStream(fd.getFileDescriptor()).readAllBytes());
    }
  }

  @Test
  public void wrongShaEndsInErrorWithRetryAndCheckWorksAgain() throws Exception {
    // The last argument true makes the download end in error rather than ready, as the assertions
    // below show.
    server.setRelease(7, "1.0.7", "Faster start", 0, true);
    call("check");
    assertEquals(false, settled().get("required"));
    call("download");
    Map<?, ?> status = settled();
    assertEquals("error", status.get("state"));
    // retry "download" names the action to repeat; no file is left behind and no connection stays
    // open.
    assertEquals("download", status.get("retry"));
    assertEquals(List.of(), files());
    assertNull(activity.appBridge.activeConnection);

    // Release 5 maps to code 2005, the installed one, so the check reports current and still
    // carries the notes.
    server.setRelease(5, "1.0.5", "Same build", 0, false);
    // The local server may answer before the reply is built, so the check can be over already.
    assertTrue(List.of("checking", "current").contains(call("check").get("state")));
    status = settled();
    assertEquals("current", status.get("state"));
    assertEquals("Same build", status.get("notes"));
    // Release 4 is older than the installed 2005; the state is still current, but no notes are
    // sent.
    server.setRelease(4, "1.0.4", "Older build", 0, false);
    call("check");
    status = settled();
    assertEquals("current", status.get("state"));
    assertFalse(status.containsKey("notes"));
    // A manifest that fails its rules ends in error with retry "check".
    server.setRelease(1000, "1.0.0", "", 0, false);
    call("check");
    status = settled();
    assertEquals("error", status.get("state"));
    assertEquals("check", status.get("retry"));
  }

  @Test
  public void cancelDisableAndUnknownMethod() throws Exception {
    server.setRelease(8, "1.0.8", "", 0, false);
    call("check");
    settled();
    call("download");
    // receiving ensures the transfer has begun, so the cancel hits a running job with release.part
    // on disk.
    assertEquals("downloading", receiving().get("state"));
    assertEquals(List.of("release.part"), files());
    // cancel answers idle right away; the loop below waits up to 500 x 10 ms for the directory to
    // empty.
    assertEquals("idle", call("cancel").get("state"));
    // The partial file goes once the job has seen the cancel.
    for (int i = 0; i < 500 && !files().isEmpty(); i++) {
      Thread.sleep(10);
    }
    assertEquals(List.of(), files());
    assertEquals("idle", call("status").get("state"));

    // While disabled, a check stays idle; after enable it runs again and may already be available
    // by the time the reply is built.
    call("disable");
    assertEquals("idle", call("check").get("state"));
    call("enable");
    assertTrue(List.of("checking", "available").contains(call("check").get("state")));

    // "update" is not a channel method, so the reply is an error with code app-update-method;
    // call() is bypassed because it demands success.
    BinaryMessenger.Reply reply = messenger.callFromDart("welriza/app-update", "update", null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("error", reply.kind);
    assertEquals("app-update-method", reply.code);
  }

  @Test
  public void releaseRules() throws Exception {
    System.clearProperty("welriza.update.manifest");
    // finalRelease gives a code only for a newer release: 2005 with 7 gives 2007 and 1998 with 999
    // gives 1999. The same build (5 on 2005, 0 on 2000), an older one (4) or 1000 give null.
    assertEquals(Long.valueOf(2007), ReleaseRulesKt.finalRelease(2005L, 7));
    assertEquals(Long.valueOf(1999), ReleaseRulesKt.finalRelease(1998L, 999));
    assertNull(ReleaseRulesKt.finalRelease(2005L, 5));
    assertNull(ReleaseRulesKt.finalRelease(2005L, 4));
    assertNull(ReleaseRulesKt.finalRelease(2005L, 1000));
    assertNull(ReleaseRulesKt.finalRelease(2000L, 0));
    // Only https on the default port to app-updates.example under /downloads/android/ with a plain
    // .apk name passes. Each URL in the loop breaks one condition: http, another port, another
    // host, a look-alike suffix, user info, a query, a fragment, dot segments, an encoded slash,
    // another extension, a shorter path, or an unparseable string.
    assertTrue(ReleaseRulesKt.isApprovedDownloadUrl("https://app-updates.example/downloads/android/welriza-7.apk"));
    assertTrue(ReleaseRulesKt.isApprovedDownloadUrl("https://app-updates.example:443/downloads/android/a.b_c-1.apk"));
    for (String url : new String[] {"http://app-updates.example/downloads/android/a.apk",
        "https://app-updates.example:8443/downloads/android/a.apk", "https://evil.example/downloads/android/a.apk",
        "https://app-updates.example.evil/downloads/android/a.apk", "https://u@app-updates.example/downloads/android/a.apk",
        "https://app-updates.example/downloads/android/a.apk?x=1", "https://app-updates.example/downloads/android/a.apk#x",
        "https://app-updates.example/downloads/android/../a.apk", "https://app-updates.example/downloads/android/a%2F.apk",
        "https://app-updates.example/downloads/android/a.zip", "https://app-updates.example/downloads/a.apk", "::"}) {
      assertFalse(url, ReleaseRulesKt.isApprovedDownloadUrl(url));
    }

    // 200000 bytes with one set byte, hashed by the server helper so the expected sha matches the
    // data.
    byte[] data = new byte[200000];
    data[7] = 9;
    String sha = UpdateServer.sha256(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<Long> progress = new ArrayList<>();
    // The copy writes every byte and reports progress through the callback; the last report equals
    // the full length and the first comes after at most 65536 bytes.
    AppUtils.copyVerifiedStream(new ByteArrayInputStream(data), out, data.length, sha, () -> true,
        (received, total) -> {
          progress.add(received);
          return null;
        });
    assertArrayEquals(data, out.toByteArray());
    assertEquals(Long.valueOf(data.length), progress.get(progress.size() - 1));
    assertTrue(progress.get(0) <= 65536);
    // A declared length one short or one over the real 200000 makes the copy throw
    // IllegalStateException.
    for (long expected : new long[] {data.length - 1, data.length + 1}) {
      assertThrows(IllegalStateException.class, () -> AppUtils.copyVerifiedStream(new ByteArrayInputStream(data),
          new ByteArrayOutputStream(), expected, sha, () -> true, (received, total) -> null));
    }
    // A hash string that does not match the data also throws.
    assertThrows(IllegalStateException.class, () -> AppUtils.copyVerifiedStream(new ByteArrayInputStream(data),
        new ByteArrayOutputStream(), data.length, "0".repeat(64), () -> true, (received, total) -> null));
    // So does a fifth-argument supplier that answers false.
    assertThrows(IllegalStateException.class, () -> AppUtils.copyVerifiedStream(new ByteArrayInputStream(data),
        new ByteArrayOutputStream(), data.length, sha, () -> false, (received, total) -> null));
  }
}
