package com.welriza.welriza_app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Base64;

import engine.FlutterEngineHost;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric as Android would, then plays the Dart side
 * and the host from the JSON-lines file named by -Dcalls, printing one JSON line per outcome.
 * A call line is {"channel", "method", "arguments"}; a host line has "host": newIntent,
 * permissionResult, activityResult, push, newToken, job, transfer, createView or idle.
 * Bytes travel as {"$bytes": base64}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private final Set<String> watched = new LinkedHashSet<>(List.of("welriza/app", "welriza/entry-link",
      "welriza/resume-frames", "welriza/native-push", "welriza/app-update", "welriza/checkout", "welriza/player",
      "welriza/site-party-control"));
  private final Map<String, Integer> seen = new LinkedHashMap<>();

  @Test
  public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    FlutterEngineHost engine = activity.getFlutterEngine();
    BinaryMessenger messenger = engine.dartExecutor.binaryMessenger;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) {
        continue;
      }
      JSONObject in = new JSONObject(line);
      JSONObject out = new JSONObject();
      if (in.has("channel")) {
        BinaryMessenger.Reply reply = messenger.callFromDart(in.getString("channel"), in.getString("method"),
            fromJson(in.opt("arguments")));
        settle(reply, 10000);
        out.put("channel", in.getString("channel")).put("method", in.getString("method"));
        if (!reply.isDone()) {
          out.put("pending", true);
        } else if ("success".equals(reply.kind)) {
          out.put("success", toJson(reply.value));
        } else if ("error".equals(reply.kind)) {
          out.put("error", new JSONObject().put("code", reply.code).put("message", toJson(reply.message))
              .put("details", toJson(reply.details)));
        } else {
          out.put("notImplemented", true);
        }
      } else {
        String host = in.getString("host");
        out.put("host", host);
        switch (host) {
          case "newIntent":
            Intent intent = new Intent(in.optString("action", Intent.ACTION_VIEW));
            if (in.has("data")) {
              intent.setData(Uri.parse(in.getString("data")));
            }
            controller.newIntent(intent);
            break;
          case "permissionResult":
            String[] permissions = (String[]) toArray(in.getJSONArray("permissions"), new String[0]);
            int[] results = new int[permissions.length];
            for (int i = 0; i < results.length; i++) {
              results[i] = in.getJSONArray("grantResults").getInt(i);
              if (results[i] == 0) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
              }
            }
            activity.onRequestPermissionsResult(in.getInt("requestCode"), permissions, results);
            break;
          case "activityResult":
            Intent data = in.has("data") ? new Intent().setData(Uri.parse(in.getString("data"))) : null;
            activity.onActivityResult(in.getInt("requestCode"), in.getInt("resultCode"), data);
            break;
          case "push":
            Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
            JSONObject payload = in.getJSONObject("data");
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
              String key = keys.next();
              message.putExtra(key, payload.getString(key));
            }
            Robolectric.buildService(NativePushMessagingService.class, message).create().startCommand(0, 1);
            break;
          case "newToken":
            Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", in.getString("token"));
            Robolectric.buildService(NativePushMessagingService.class, token).create().startCommand(0, 1);
            break;
          case "job":
            int jobId = in.getInt("jobId");
            Class<? extends JobService> jobType = jobId == 24729 ? NativePushRenewalJobService.class
                : NativePushJobService.class;
            JobService service = Robolectric.buildService(jobType).create().get();
            out.put("started", service.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(),
                new Bundle(), null, 0, false, false, false, null, null, null)));
            break;
          case "transfer":
            Intent transfer = new Intent().putExtra("owner", in.getLong("owner")).putExtra("id", in.getLong("id"));
            Robolectric.buildService(NativeTransferService.class, transfer).create().startCommand(0, 1);
            break;
          case "createView":
            String type = in.getString("type");
            int id = in.getInt("id");
            watched.add(type + "/" + id);
            out.put("view", engine.createView(type, id, fromJson(in.opt("arguments"))).getClass().getSimpleName());
            break;
          case "idle":
            break;
          default:
            throw new IllegalArgumentException("Unknown host line: " + line);
        }
        settle(null, in.optLong("ms", 200));
      }
      System.out.println(out);
      printSentToDart(messenger);
    }
    System.out.flush();
  }

  /** Runs the main looper until the reply is done (or, with none, for the given time). */
  private static void settle(BinaryMessenger.Reply reply, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (reply != null && reply.isDone()) {
        return;
      }
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Prints the calls the app sent to Dart since the last line. */
  private void printSentToDart(BinaryMessenger messenger) throws Exception {
    for (String channel : watched) {
      List<MethodCall> calls = messenger.sentToDart(channel);
      int from = seen.getOrDefault(channel, 0);
      for (MethodCall call : calls.subList(from, calls.size())) {
        System.out.println(new JSONObject().put("toDart", channel).put("method", call.method)
            .put("arguments", toJson(call.arguments)));
      }
      seen.put(channel, calls.size());
    }
  }

  static Object fromJson(Object value) throws Exception {
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJson(array.get(i)));
      }
      return list;
    }
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      if (object.length() == 1 && object.has("$bytes")) {
        return Base64.decode(object.getString("$bytes"), Base64.NO_WRAP);
      }
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(object.get(key)));
      }
      return map;
    }
    return value;
  }

  static Object toJson(Object value) throws Exception {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof byte[]) {
      return new JSONObject().put("$bytes", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
    }
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object item : (List<?>) value) {
        array.put(toJson(item));
      }
      return array;
    }
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
      }
      return object;
    }
    return JSONObject.wrap(value);
  }

  private static Object[] toArray(JSONArray array, String[] type) throws Exception {
    List<String> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(array.getString(i));
    }
    return list.toArray(type);
  }
}
