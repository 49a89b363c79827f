/*
 * Drives native downloads through the "welriza/player" channel against a local RangeFileServer
 * whose origin goes in the welriza.download.origin property. open() resets the
 * NativeDownloadManager singleton, seeds the encrypted session prefs and binds owner 7, which
 * every test then uses. Range transfers run by building NativeTransferService by hand from the
 * intent the app started, and progress is read back by polling nativeDownloadsList. Files land
 * under Download/native/7, and after each test cancelAll and server.stop end anything still
 * running.
 */
package com.welriza.welriza_app;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import app.prefs.EncryptedPrefs;
import app.push.NativeDownloadManager;
import app.push.NativeDownloadRecord;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import server.RangeFileServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native downloads through welriza/player: range transfers, the system path, captions, playback. */
@RunWith(RobolectricTestRunner.class)
public class NativeDownloadsTest {
  /**
   * 3 << 20 is 3145728 bytes, both the size served and the expected_total each enqueue declares.
   */
  private static final int SIZE = 3 << 20;
  private MainActivity activity;
  private RangeFileServer server;

  private void open(int rate) throws Exception {
    AndroidKeyStoreProvider.install();
    // The manager is a static singleton; clearing it keeps one test's transfers and leases out of
    // the next.
    NativeDownloadManager.instance = null;
    server = new RangeFileServer(0, SIZE, rate);
    System.setProperty("welriza.download.origin", server.origin());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The cookie JSON later appears as the header "wordpress_t=v" on system downloads, and the
    // nonce is what the lease bound below is tied to.
    new EncryptedPrefs(activity).write("nonce", "n-1");
    new EncryptedPrefs(activity).write("cookies", "{\"wordpress_t\":\"v\"}");
    // Owner 7 is registered first, then the bind answers 7; the later owner-7 calls depend on that
    // lease.
    assertNull(call("nativeDownloadsOfflineOwner", Map.of("owner", 7)).value);
    assertEquals(7L, call("nativeDownloadBind", null).value);
  }

  @After
  public void close() {
    // instance is null when open never ran or no manager was created.
    if (NativeDownloadManager.instance != null) {
      NativeDownloadManager.instance.cancelAll();
    }
    if (server != null) {
      server.stop();
    }
    System.clearProperty("welriza.download.origin");
  }

  private BinaryMessenger.Reply call(String method, Object arguments) throws Exception {
    return call("welriza/player", method, arguments);
  }

  private BinaryMessenger.Reply call(String channel, String method, Object arguments) throws Exception {
    BinaryMessenger.Reply reply = activity.getFlutterEngine().dartExecutor.binaryMessenger
        .callFromDart(channel, method, arguments);
    // Replies may come from worker threads, so the main looper is idled with 5 ms sleeps, up to
    // 2000 rounds. The reply is returned on success or error, so callers can read value or code.
    for (int i = 0; i < 2000 && !reply.isDone(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    assertTrue(method, reply.isDone());
    return reply;
  }

  private Map<String, Object> enqueue(long owner, long id, String url, String name) {
    // Copied into a HashMap so source_variant can be added and callers can remove or replace
    // entries; content_id is 100 + id, so id 42 gives 142, as the captions test uses.
    Map<String, Object> arguments = new HashMap<>(Map.of("owner", owner, "id", id, "content_id", 100 + id,
        "expected_total", (long) SIZE, "url", url, "file_name", name, "title", "Film", "label", "720p"));
    arguments.put("source_variant", "hd");
    return arguments;
  }

  private Object start(long id) throws Exception {
    Object downloadId = call("nativeDownloadEnqueue", enqueue(7, id, server.origin() + "/v/" + id + ".mp4", "a.mp4")).value;
    // Robolectric only records started services, so the test builds NativeTransferService from the
    // recorded intent and starts it itself; the intent's id extra names the download.
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(id, started.getLongExtra("id", 0));
    Robolectric.buildService(NativeTransferService.class, started).create().startCommand(0, 1);
    return downloadId;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> item(long id) throws Exception {
    for (Map<String, Object> item : (List<Map<String, Object>>) call("nativeDownloadsList", Map.of("owner", 7)).value) {
      // List ids come back as strings, so the numeric id is compared in string form; null means
      // not listed.
      if (item.get("id").equals(String.valueOf(id))) {
        return item;
      }
    }
    return null;
  }

  /** Polls the list until the item has the status, is no longer stopping and received passes min. */
  private Map<String, Object> await(long id, String status, long min) throws Exception {
    // Up to 400 polls of 50 ms, about 20 seconds. received must be strictly above min, so min 0
    // still needs one byte, and stopping must be false so a stop still in progress does not count.
    for (int i = 0; i < 400; i++) {
      Map<String, Object> item = item(id);
      if (status.equals(item.get("status")) && !(Boolean) item.get("stopping") && (Long) item.get("received") > min) {
        return item;
      }
      Thread.sleep(50);
    }
    throw new AssertionError(status + " " + item(id));
  }

  private File[] files() {
    // listFiles answers null while the owner directory does not exist yet.
    File[] files = new File(activity.getExternalFilesDir("Download"), "native/7").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void rangeDownloadCompletesAndPlaysOwned() throws Exception {
    open(0);
    Object downloadId = start(42);
    Map<String, Object> done = await(42, "completed", 0);
    assertEquals((long) SIZE, done.get("received"));
    assertEquals((long) SIZE, done.get("total"));
    // The single file in the owner directory must equal the served body byte for byte.
    assertArrayEquals(server.body(), Files.readAllBytes(files()[0].toPath()));
    // Enqueueing a complete download answers its id without a new transfer.
    assertEquals(downloadId, call("nativeDownloadEnqueue", enqueue(7, 42, server.origin() + "/v/42.mp4", "a.mp4")).value);
    // Playback of a completed download answers a number; an id never enqueued answers
    // download_unavailable.
    assertTrue(call("nativeDownloadPlayback", Map.of("id", 42)).value instanceof Number);
    assertEquals("download_unavailable", call("nativeDownloadPlayback", Map.of("id", 41)).code);
  }

  @Test
  public void pauseResumesWithRangeAndAChangedTagDoesNot() throws Exception {
    open(2 << 20);
    start(42);
    // Waiting for received to grow past an earlier reading makes sure the transfer is moving
    // before it is paused.
    long seen = (Long) await(42, "downloading", 0).get("received");
    await(42, "downloading", seen);
    assertNull(call("nativeDownloadAction", Map.of("owner", 7, "id", 42, "action", "pause")).value);
    Map<String, Object> paused = await(42, "paused", 0);
    assertEquals(true, paused.get("resumable"));
    // Clears the recorded requests, so the first one taken afterwards is the resume request.
    server.takeRequests();
    start(42);
    await(42, "completed", 0);
    // The resume asks for bytes from the paused received count on, guarded by If-Range with the
    // server's etag, and the finished file still matches the body.
    assertTrue(server.takeRequests().get(0).contains("Range: bytes=" + paused.get("received") + "- If-Range: " + server.etag()));
    assertArrayEquals(server.body(), Files.readAllBytes(files()[0].toPath()));

    start(43);
    await(43, "downloading", 0);
    call("nativeDownloadAction", Map.of("owner", 7, "id", 43, "action", "pause"));
    await(43, "paused", 0);
    // After the server version changes, resuming leaves the download paused but no longer
    // resumable; the loop polls up to 100 x 50 ms for that.
    server.setVersion(2);
    start(43);
    for (int i = 0; i < 100 && (Boolean) item(43).get("resumable"); i++) {
      Thread.sleep(50);
    }
    assertEquals(false, item(43).get("resumable"));
    assertEquals("paused", item(43).get("status"));

    // Removing both downloads empties the list and deletes their files.
    call("nativeDownloadAction", Map.of("owner", 7, "id", 42, "action", "remove"));
    call("nativeDownloadAction", Map.of("owner", 7, "id", 43, "action", "remove"));
    assertEquals(List.of(), call("nativeDownloadsList", Map.of("owner", 7)).value);
    assertEquals(0, files().length);
  }

  @Test
  public void refusedCallsStoreNothing() throws Exception {
    open(0);
    String origin = server.origin();
    String[][] refused = {{"a.txt", origin + "/v/a.mp4"}, {"a.mp4", origin.replace("http:", "https:") + "/a.mp4"},
        {"a.mp4", "http://127.0.0.2" + origin.substring(16) + "/a.mp4"}, {"a.mp4", origin + "1/a.mp4"},
        {"a.mp4", "http://u@" + origin.substring(7) + "/a.mp4"}, {"a.mp4", origin + "/a.mp4#t"}};
    for (String[] bad : refused) {
      assertEquals(bad[1], "invalid_args", call("nativeDownloadEnqueue", enqueue(7, 42, bad[1], bad[0])).code);
    }
    // Without the origin setting only https is allowed.
    System.clearProperty("welriza.download.origin");
    assertEquals("invalid_args", call("nativeDownloadEnqueue", enqueue(7, 42, origin + "/a.mp4", "a.mp4")).code);
    System.setProperty("welriza.download.origin", origin);
    // An owner without a lease, and any owner while the leases are locked.
    assertEquals("download_unavailable", call("nativeDownloadEnqueue", enqueue(8, 42, origin + "/a.mp4", "a.mp4")).code);
    call("nativeDownloadsLock", Map.of("locked", true));
    assertEquals("download_unavailable", call("nativeDownloadEnqueue", enqueue(7, 42, origin + "/a.mp4", "a.mp4")).code);
    // None of the refused enqueues left a record.
    assertTrue(activity.pushHandler.downloadStore.readRecords().isEmpty());

    List<NativeDownloadRecord> full = new ArrayList<>();
    for (long id = 1; id <= 64; id++) {
      // 64 stored records fill the owner's list; each file name is the id as 32 lowercase hex
      // digits plus ".mp4".
      full.add(new NativeDownloadRecord(7, id, id, 1, String.format("%032x.mp4", id), "Film", "720p", 1, 0, "hd", "range-v1"));
    }
    activity.pushHandler.downloadStore.writeRecords(full);
    // After unlocking, the test binds owner 7 again; the 65th id is then refused as invalid_args
    // and the store stays at 64.
    call("nativeDownloadsLock", Map.of("locked", false));
    assertEquals(7L, call("nativeDownloadBind", null).value);
    assertEquals("invalid_args", call("nativeDownloadEnqueue", enqueue(7, 65, origin + "/a.mp4", "a.mp4")).code);
    assertEquals(64, activity.pushHandler.downloadStore.readRecords().size());
  }

  @Test
  public void writingTheNonceEndsTheOwnersLease() throws Exception {
    open(0);
    // Writing the cookies key through the checkout channel leaves the lease intact, as the list
    // still answers.
    assertNull(call("welriza/checkout", "sessionWrite", Map.of("key", "cookies", "value", "{}")).value);
    assertEquals(List.of(), call("nativeDownloadsList", Map.of("owner", 7)).value);
    // Even the same nonce written again ends the lease granted for it, until the owner binds anew.
    assertNull(call("welriza/checkout", "sessionWrite", Map.of("key", "nonce", "value", "n-1")).value);
    assertEquals("download_unavailable", call("nativeDownloadsList", Map.of("owner", 7)).code);
    assertEquals(7L, call("nativeDownloadBind", null).value);
    assertEquals(List.of(), call("nativeDownloadsList", Map.of("owner", 7)).value);
  }

  @Test
  public void captionsReadBackEqual() throws Exception {
    open(0);
    // The caption is stored against download 42, and the map read back must equal what was sent
    // without owner and id.
    call("nativeDownloadEnqueue", enqueue(7, 42, server.origin() + "/a.mp4", "a.mp4"));
    Map<String, Object> caption = new HashMap<>(Map.of("content_id", 142L, "source_variant", "hd", "track_id", 3L,
        "language", "fa-IR", "label", "Farsi", "content", "WEBVTT\n\n00:00.000 --> 00:01.000\nSalam\n"));
    Map<String, Object> arguments = new HashMap<>(caption);
    arguments.putAll(Map.of("owner", 7L, "id", 42L));
    assertNull(call("nativeDownloadCaptionStore", arguments).value);
    assertEquals(caption, call("nativeDownloadCaptions", Map.of("owner", 7, "id", 42)).value);
    // Replacing only the content with plain "Salam" makes the store refuse it, and an id with no
    // download answers download_unavailable.
    arguments.put("content", "Salam");
    assertEquals("invalid_args", call("nativeDownloadCaptionStore", arguments).code);
    assertEquals("download_unavailable", call("nativeDownloadCaptions", Map.of("owner", 7, "id", 43)).code);
  }

  @Test
  public void systemDownloadsGoThroughDownloadManager() throws Exception {
    open(0);
    DownloadManager manager = activity.getSystemService(DownloadManager.class);
    // An unrelated request is enqueued first, so the manager already holds one entry before the
    // app's own request.
    manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/first")));
    String name = String.format("%032x.mp4", 5);
    // A stored record for id 5 is listed as failed before anything is enqueued for it.
    activity.pushHandler.downloadStore.writeRecords(List.of(new NativeDownloadRecord(7, 5, 99, 105, name, "Film", "720p", 1, 0, null, null)));
    assertEquals("failed", item(5).get("status"));
    Map<String, Object> arguments = enqueue(7, 5, server.origin() + "/a.mp4", "a.mp4");
    // Without source_variant and with expected_total 0, the enqueue goes to DownloadManager and
    // answers its request id, which getRequest then finds.
    arguments.remove("source_variant");
    arguments.put("expected_total", 0L);
    long id = (Long) call("nativeDownloadEnqueue", arguments).value;
    DownloadManager.Request request = shadowOf(manager).getRequest(id);
    ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
    // The request carries the stored cookie as "wordpress_t=v".
    assertTrue(shadow.getRequestHeaders().contains(Pair.create("Cookie", "wordpress_t=v")));
    // The listed status follows the manager's. Running shows as downloading; success, with the
    // body written at the destination and full byte counts, shows as completed.
    shadow.setStatus(DownloadManager.STATUS_RUNNING);
    assertEquals("downloading", item(5).get("status"));
    File file = new File(shadow.getDestination().getPath());
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), server.body());
    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    shadow.setBytesSoFar(SIZE);
    shadow.setTotalSize(SIZE);
    assertEquals("completed", item(5).get("status"));
    // Removal also drops the manager's request and the stored record.
    call("nativeDownloadAction", Map.of("owner", 7, "id", 5, "action", "remove"));
    assertNull(shadowOf(manager).getRequest(id));
    assertTrue(activity.pushHandler.downloadStore.readRecords().isEmpty());
  }
}
