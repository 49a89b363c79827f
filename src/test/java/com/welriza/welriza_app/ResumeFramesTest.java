/*
 * Checks the resume-frames channel of MainActivity under Robolectric by sending "write" and "read"
 * calls through the engine's messenger the way the Dart side would. Before each test a fresh
 * activity is set up and the nonce "s-1" is stored in EncryptedPrefs. The helpers then build frame
 * and key maps, and settle drives the main looper until each reply is done. The tests cover the
 * field order of a read frame, what the sealed file hides, what a read must match, which writes
 * are refused, how many files are kept and what callers get after destroy.
 */
package com.welriza.welriza_app;

import android.os.Looper;
import android.util.Base64;

import app.prefs.EncryptedPrefs;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResumeFramesTest {
  private static final String CHANNEL = "welriza/resume-frames";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private BinaryMessenger messenger;
  private File directory;

  @Before
  public void start() {
    // Installed before the activity is built and before EncryptedPrefs is written below, so both
    // run with the key-store provider already in place.
    AndroidKeyStoreProvider.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
    // The tests inspect this folder directly. A frame for owner 1, profile 2, a movie with content
    // id 3 is expected at "1_2_movie_3.sealed".
    directory = new File(activity.getNoBackupFilesDir(), "resume-frames");
    // Reads must present this stored nonce; readNeedsTheStoredNonceAndAnIntactFile swaps it to
    // "s-2" partway through.
    new EncryptedPrefs(activity).write("nonce", "s-1");
  }

  /**
   * Byte i is (seed * 31 + i * 7) cut to 8 bits, so seed 1 starts 31, 38, 45. Different seeds give
   * different arrays, which lets a test tell the kept frame from refused ones.
   */
  private static byte[] jpeg(int seed) {
    byte[] bytes = new byte[64];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) (seed * 31 + i * 7);
    }
    return bytes;
  }

  /**
   * Height is always 180. Although this map keeps insertion order, a read returns "bytes" last, so
   * the order asserted later comes from the reply.
   */
  private static Map<String, Object> frame(byte[] bytes, long position, long duration, int width) {
    Map<String, Object> frame = new LinkedHashMap<>();
    frame.put("version", 1);
    frame.put("encoding", "jpeg");
    frame.put("bytes", bytes);
    frame.put("position_ms", position);
    frame.put("duration_ms", duration);
    frame.put("width", width);
    frame.put("height", 180);
    return frame;
  }

  private static Map<String, Object> key(long content, String nonce) {
    Map<String, Object> args = new LinkedHashMap<>();
    args.put("owner_id", 1);
    args.put("profile_id", 2);
    args.put("content_id", content);
    args.put("content_type", "movie");
    args.put("session_nonce", nonce);
    return args;
  }

  private static Map<String, Object> write(long content, Map<String, Object> frame) {
    Map<String, Object> args = key(content, "s-1");
    args.put("frame", frame);
    return args;
  }

  /**
   * Polls for up to 10 seconds and idles the main looper every 2 ms, so work the handler posts
   * back to it can run. The assertion means every call in this class must succeed: refused writes
   * and failed reads show up as a null value, never as an error reply.
   */
  private BinaryMessenger.Reply settle(BinaryMessenger.Reply reply) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!reply.isDone() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(2);
    }
    assertEquals("success", reply.kind);
    return reply;
  }

  private Object call(String method, Map<String, Object> args) throws InterruptedException {
    return settle(messenger.callFromDart(CHANNEL, method, args)).value;
  }

  /**
   * Sliding-window search. The bound i + needle.length <= haystack.length keeps copyOfRange inside
   * the array, and a needle longer than the haystack gives false at once.
   */
  private static boolean contains(byte[] haystack, byte[] needle) {
    for (int i = 0; i + needle.length <= haystack.length; i++) {
      if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void writtenFrameIsReadBackSealed() throws Exception {
    byte[] bytes = jpeg(1);
    assertNull(call("write", write(3, frame(bytes, 61000, 5400000, 320))));
    Map<?, ?> read = (Map<?, ?>) call("read", key(3, "s-1"));
    assertEquals(Arrays.asList("version", "encoding", "position_ms", "duration_ms", "width", "height", "bytes"),
        Arrays.asList(read.keySet().toArray()));
    // Positions and durations come back as Long, while version, width and height stay Integer, so
    // 61000L must not be written as 61000.
    assertEquals(Arrays.asList(1, "jpeg", 61000L, 5400000L, 320, 180), Arrays.asList(read.values().toArray()).subList(0, 6));
    assertArrayEquals(bytes, (byte[]) read.get("bytes"));
    assertNull(call("read", key(4, "s-1")));
    byte[] sealed = Files.readAllBytes(new File(directory, "1_2_movie_3.sealed").toPath());
    // Neither the raw bytes, their Base64 text nor the encoding name may appear anywhere in the
    // file.
    assertFalse(contains(sealed, bytes));
    assertFalse(contains(sealed, Base64.encodeToString(bytes, Base64.NO_WRAP).getBytes(StandardCharsets.US_ASCII)));
    assertFalse(contains(sealed, "jpeg".getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  public void readNeedsTheStoredNonceAndAnIntactFile() throws Exception {
    assertNull(call("write", write(3, frame(jpeg(1), 61000, 5400000, 320))));
    assertNull(call("read", key(3, "")));
    Map<String, Object> extra = key(3, "s-1");
    // An unexpected "frame" key on a read is enough to refuse it, even with the right nonce.
    extra.put("frame", null);
    assertNull(call("read", extra));
    new EncryptedPrefs(activity).write("nonce", "s-2");
    // Reads are checked against the nonce stored now, not the one stored at write time: "s-1"
    // fails once "s-2" is stored.
    assertNull(call("read", key(3, "s-1")));
    assertTrue(call("read", key(3, "s-2")) instanceof Map);
    // A sealed file moved to another key fails its associated data.
    File file = new File(directory, "1_2_movie_3.sealed");
    assertTrue(file.renameTo(new File(directory, "1_2_movie_5.sealed")));
    assertNull(call("read", key(5, "s-2")));
  }

  @Test
  public void frameOutsideTheCaptureLimitsIsRefusedAndThePreviousKept() throws Exception {
    byte[] kept = jpeg(1);
    assertNull(call("write", write(3, frame(kept, 61000, 5400000, 320))));
    // Each of these writes breaks one limit: width 4000, position 5400001 past the 5400000
    // duration, duration 86400001, 163841 bytes, or content type "clip". Each still replies null.
    assertNull(call("write", write(3, frame(jpeg(2), 61000, 5400000, 4000))));
    assertNull(call("write", write(3, frame(jpeg(3), 5400001, 5400000, 320))));
    assertNull(call("write", write(3, frame(jpeg(4), 61000, 86400001, 320))));
    assertNull(call("write", write(3, frame(new byte[163841], 61000, 5400000, 320))));
    Map<String, Object> badType = write(3, frame(jpeg(5), 61000, 5400000, 320));
    badType.put("content_type", "clip");
    assertNull(call("write", badType));
    assertArrayEquals(kept, (byte[]) ((Map<?, ?>) call("read", key(3, "s-1"))).get("bytes"));
    // A single entry shows that the refused writes left no extra file behind.
    assertEquals(1, directory.list().length);
  }

  @Test
  public void onlyTheTwelveNewestFramesAreKept() throws Exception {
    for (int content = 1; content <= 12; content++) {
      assertNull(call("write", write(content, frame(jpeg(content), 61000, 5400000, 320))));
      // Modification times 1,000,000 ms apart make content 1 the oldest file and content 12 the
      // newest.
      assertTrue(new File(directory, "1_2_movie_" + content + ".sealed").setLastModified(1_000_000L * content));
    }
    // This file is not a sealed frame. The count of 13 below (12 sealed plus this one) shows it is
    // neither deleted nor counted toward the twelve.
    assertTrue(new File(directory, "notes.txt").createNewFile());
    // The thirteenth write evicts the oldest file by modification time, content 1, and keeps
    // content 2 and the new 13.
    assertNull(call("write", write(13, frame(jpeg(13), 61000, 5400000, 320))));
    assertNull(call("read", key(1, "s-1")));
    assertTrue(call("read", key(2, "s-1")) instanceof Map);
    assertTrue(call("read", key(13, "s-1")) instanceof Map);
    assertEquals(13, directory.list().length);
  }

  @Test
  public void repliesAreNullOnceTheActivityIsDestroyed() throws Exception {
    assertNull(call("write", write(3, frame(jpeg(1), 61000, 5400000, 320))));
    BinaryMessenger.Reply inFlight = messenger.callFromDart(CHANNEL, "read", key(3, "s-1"));
    // The read was sent before destroy; it still completes, with a success reply whose value is
    // null.
    controller.pause().stop().destroy();
    assertNull(settle(inFlight).value);
    Object[] late = {"none"};
    // The "none" sentinel tells a success(null) call apart from no success call. Called directly
    // after destroy, the handler must still answer success with null.
    activity.resumeFrameHandler.onMethodCall(new MethodCall("read", key(3, "s-1")), new MethodChannel.Result() {
      public void success(Object value) { late[0] = value; }
      public void error(String code, String message, Object details) { }
      public void notImplemented() { }
    });
    assertNull(late[0]);
  }
}
