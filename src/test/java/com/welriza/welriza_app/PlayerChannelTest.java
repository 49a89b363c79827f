/*
 * Exercises startPlayback and stopPlayback on welriza/app and the welriza/player channel against a
 * small MP4 served over HTTP by a local RangeFileServer. start builds that file with one video
 * track, two audio tracks and two text tracks carrying cues. It also points
 * welriza.download.origin at the server, so URLs on it are accepted while other origins are
 * refused; stop clears the property and stops the server. call turns key-value pairs into an
 * argument map and pumps the main looper until the reply arrives. player asserts success, and
 * startReady starts playback and waits while the state reads 2.
 */
package com.welriza.welriza_app;

import android.os.Looper;
import android.view.WindowManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RangeFileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerChannelTest {
  private MainActivity activity;
  private BinaryMessenger messenger;
  private RangeFileServer server;
  private String url;

  @Before
  public void start() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    messenger = activity.getFlutterEngine().dartExecutor.binaryMessenger;
    // The origin is read back from the server, so whatever port it binds is used in the property
    // and the URL.
    server = new RangeFileServer(0, 0, 0);
    server.setBody(mp4(600_000, 1280, 720, "video", "audio:fas", "audio:eng", "text:fas:Salam", "text:eng:Hello"));
    System.setProperty("welriza.download.origin", server.origin());
    url = server.origin() + "/media/movie.mp4";
  }

  @After
  public void stop() {
    System.clearProperty("welriza.download.origin");
    server.stop();
  }

  /** An MP4 declaring these tracks ("video", "audio:lang", "text:lang:first cue"); the cues lie in mdat. */
  static byte[] mp4(long durationMs, int width, int height, String... tracks) throws IOException {
    // ftyp box: major brand isom, minor version 512, compatible brands isom and mp41; it is 24
    // bytes long.
    byte[] ftyp = box("ftyp", "isom".getBytes(), i32(512), "isommp41".getBytes());
    ByteArrayOutputStream mdat = new ByteArrayOutputStream();
    ByteArrayOutputStream traks = new ByteArrayOutputStream();
    for (String track : tracks) {
      // The limit of three parts lets a cue text contain colons.
      String[] part = track.split(":", 3);
      // Tracks without a cue get a sample table holding only an empty sample description.
      byte[] stbl = box("stbl", box("stsd", i32(0), i32(0)));
      if (part.length == 3) {
        byte[] text = part[2].getBytes(StandardCharsets.UTF_8);
        // Absolute file offset of this cue: ftyp, the 8-byte mdat header, then the cues already
        // written. With the 24-byte ftyp, the first cue sits at 32.
        int offset = ftyp.length + 8 + mdat.size();
        // A cue sample is a 16-bit length followed by the UTF-8 text; Salam gives 0x0005 and then
        // five bytes, 7 in all.
        mdat.write(ByteBuffer.allocate(2 + text.length).putShort((short) text.length).put(text).array());
        // A text track gets a tx3g sample entry, one sample of size 2 plus the text length in
        // stsz, and one chunk at the computed offset in stco.
        stbl = box("stbl", box("stsd", i32(0), i32(1), box("tx3g", new byte[8])),
            box("stsz", i32(0), i32(0), i32(1), i32(2 + text.length)), box("stco", i32(0), i32(1), i32(offset)));
      }
      // Video specs have no language part and get und.
      String language = part.length > 1 ? part[1] : "und";
      // Packs the language as mdhd stores it, each letter minus 0x60 in five bits: eng gives 5<<10
      // | 14<<5 | 7 = 5575.
      int packed = (language.charAt(0) - 0x60) << 10 | (language.charAt(1) - 0x60) << 5 | (language.charAt(2) - 0x60);
      String handler = part[0].equals("video") ? "vide" : part[0].equals("audio") ? "soun" : "text";
      // tkhd width and height are 16.16 fixed point, hence the shift. mdhd uses timescale 1000, so
      // the duration is in milliseconds, and the packed language goes in the top 16 bits of its
      // last word.
      traks.write(box("trak", box("tkhd", i32(0), new byte[72], i32(width << 16), i32(height << 16)),
          box("mdia", box("mdhd", i32(0), new byte[8], i32(1000), i32((int) durationMs), i32(packed << 16)),
              box("hdlr", i32(0), i32(0), handler.getBytes(), new byte[13]), box("minf", stbl))));
    }
    // The 80 zero bytes fill the mvhd fields that follow the duration.
    byte[] mvhd = box("mvhd", i32(0), new byte[8], i32(1000), i32((int) durationMs), new byte[80]);
    // mdat must come directly after ftyp, since the cue offsets above were computed on that
    // layout.
    return concat(ftyp, box("mdat", mdat.toByteArray()), box("moov", mvhd, traks.toByteArray()));
  }

  /**
   * Box layout: a 32-bit size that counts the 8-byte header, the four-character type, then the
   * body.
   */
  private static byte[] box(String type, byte[]... parts) {
    byte[] body = concat(parts);
    return concat(i32(8 + body.length), type.getBytes(StandardCharsets.ISO_8859_1), body);
  }

  private static byte[] i32(int value) {
    // ByteBuffer writes big-endian by default, the byte order MP4 fields use.
    return ByteBuffer.allocate(4).putInt(value).array();
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.writeBytes(part);
    }
    return out.toByteArray();
  }

  /**
   * Arguments must come in key-value pairs; a map is sent even when none are given, and
   * LinkedHashMap keeps their order.
   */
  private BinaryMessenger.Reply call(String channel, String method, Object... keysAndValues) throws Exception {
    Map<String, Object> arguments = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    BinaryMessenger.Reply reply = messenger.callFromDart(channel, method, arguments);
    // The first round always sleeps and idles, even if the reply is already done, so work posted
    // during the call runs; the loop is capped at 500 rounds of 5 ms.
    for (int i = 0; i < 500 && (i == 0 || !reply.isDone()); i++) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply;
  }

  private Object player(String method, Object... keysAndValues) throws Exception {
    BinaryMessenger.Reply reply = call("welriza/player", method, keysAndValues);
    assertEquals(method + ": " + reply.message, "success", reply.kind);
    return reply.value;
  }

  /** Starts playback of the served file and waits while the player is buffering. */
  private Object startReady() throws Exception {
    // entryToken is sent as null; the caller gets the reply value, which the first test checks is
    // a Long.
    BinaryMessenger.Reply reply = call("welriza/app", "startPlayback", "url", url, "accessToken", "t-1", "entryToken", null);
    assertEquals("success", reply.kind);
    // State 2 is treated as buffering; this polls every 10 ms for about 4 s at most, stopping on
    // any other state.
    for (int i = 0; i < 400 && Integer.valueOf(2).equals(((Map<?, ?>) player("getState")).get("state")); i++) {
      Thread.sleep(10);
    }
    return reply.value;
  }

  @Test
  public void startPlaybackListsAndSelectsTracks() throws Exception {
    assertTrue(startReady() instanceof Long);
    List<?> audio = (List<?>) player("getTracks", "type", 1);
    // Both audio tracks are listed in file order with their language as label, and the first one
    // is selected.
    assertEquals(List.of(Map.of("id", 256, "language", "fas", "label", "fas", "selected", true),
        Map.of("id", 512, "language", "eng", "label", "eng", "selected", false)), audio);
    Map<?, ?> state = (Map<?, ?>) player("getState");
    // The first text track is shown by default, so its cue Salam is the current subtitle.
    assertEquals("Salam", state.get("subtitle"));
    assertEquals(600_000L, state.get("duration"));
    assertEquals(1280, state.get("width"));

    assertNull(player("selectTrack", "type", 1, "id", 512));
    assertEquals(true, ((Map<?, ?>) ((List<?>) player("getTracks", "type", 1)).get(1)).get("selected"));
    // The id must name a track of the requested type: 768 is refused for audio, 1 matches no
    // track, and 1024 is accepted for text.
    assertEquals("invalid_args", call("welriza/player", "selectTrack", "type", 1, "id", 768).code);
    assertEquals("invalid_args", call("welriza/player", "selectTrack", "type", 1, "id", 1).code);
    assertNull(player("selectTrack", "type", 3, "id", 1024));
    assertEquals("Hello", ((Map<?, ?>) player("getState")).get("subtitle"));
    // id -1 turns text off: no text track stays selected and the subtitle becomes the empty
    // string.
    assertNull(player("selectTrack", "type", 3, "id", -1));
    for (Object track : (List<?>) player("getTracks", "type", 3)) {
      assertEquals(false, ((Map<?, ?>) track).get("selected"));
    }
    assertEquals("", ((Map<?, ?>) player("getState")).get("subtitle"));
  }

  @Test
  public void startPlaybackRefusesBadArgumentsAndReportsSourceErrors() throws Exception {
    // A url that is not a string, or a blank access token, is refused.
    assertEquals("invalid_args", call("welriza/app", "startPlayback", "url", 5, "accessToken", "t-1").code);
    assertEquals("invalid_args", call("welriza/app", "startPlayback", "url", url, "accessToken", " ").code);
    for (String refused : new String[] {"https://127.0.0.1/media/movie.mp4", "http://10.0.0.1" + url.substring(16),
        "file:///sdcard/movie.mp4"}) {
      assertEquals(refused, "invalid_args", call("welriza/app", "startPlayback", "url", refused, "accessToken", "t-1").code);
      assertNull(activity.engineSession.player);
      assertNull(player("getState"));
    }
    // With no player, getTracks answers an empty list rather than an error.
    assertEquals(List.of(), player("getTracks", "type", 1));

    // A body that is not media makes preparation fail: state 1 with a non-empty error. play still
    // succeeds, and the screen is not kept on.
    server.setBody("<html>not a movie</html>".getBytes());
    startReady();
    Map<?, ?> state = (Map<?, ?>) player("getState");
    assertEquals(1, state.get("state"));
    assertTrue(((String) state.get("error")).length() > 0);
    assertNull(player("play"));
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void stopPlaybackClearsKeepScreenOnAndRestoresBrightness() throws Exception {
    startReady();
    assertNull(player("play"));
    // Playing sets FLAG_KEEP_SCREEN_ON on the window.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertNull(player("setBrightness", "value", 0.3));
    // 0 is raised to 0.01, the value getBrightness then reports.
    assertNull(player("setBrightness", "value", 0.0));
    assertEquals(0.01, (Double) player("getBrightness"), 1e-6);

    // stopPlayback clears keep-screen-on, resets the window brightness to BRIGHTNESS_OVERRIDE_NONE
    // and drops the player, so getTracks is empty again.
    assertEquals("success", call("welriza/app", "stopPlayback").kind);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    assertEquals(List.of(), player("getTracks", "type", 1));
  }

  @Test
  public void captureFrameAnswersAJpegOfThePausedFrame() throws Exception {
    // captureFrame answers null with no player, after start and while playing; only a paused
    // player yields a frame.
    assertNull(player("captureFrame"));
    startReady();
    assertNull(player("captureFrame"));
    assertNull(player("play"));
    assertNull(player("seekTo", "positionMs", 61_000));
    assertNull(player("captureFrame"));
    assertNull(player("pause"));
    Map<?, ?> frame = (Map<?, ?>) player("captureFrame");
    assertEquals("jpeg", frame.get("encoding"));
    byte[] bytes = (byte[]) frame.get("bytes");
    // A JPEG starts with 0xFF 0xD8; taking byte 1 as the high byte gives 0xd8ff.
    assertEquals(0xd8ff, (bytes[1] & 255) << 8 | bytes[0] & 255);
    // The frame is 320 by 180, the same 16:9 ratio as the 1280 by 720 track, with the seek
    // position and the duration as longs.
    assertEquals(List.of(320, 180, 61_000L, 600_000L),
        List.of(frame.get("width"), frame.get("height"), frame.get("position_ms"), frame.get("duration_ms")));
  }
}
