/*
 * Replays a scripted session against a real MainActivity under Robolectric and prints each outcome
 * as a JSON line on standard output. The single test reads the file named by the "calls" property.
 * A line with "channel" is sent through the engine's messenger and its reply printed by kind. Any
 * other line names a "host" action that delivers an intent, result, service start or job, starts a
 * local server, or dumps app state, after which the main looper runs for "ms" milliseconds. After
 * every line, printSentToDart prints what the app sent to Dart on the watched channels since the
 * previous line.
 */
package com.welriza.welriza_app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Base64;
import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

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
 * permissionResult, activityResult, push, newToken, notifications, job, transfer, createView, destroy or idle.
 * Bytes travel as {"$bytes": base64}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /**
   * Channels whose outgoing calls get printed. createView adds "type/id" for each view it creates,
   * and the set keeps the printing order fixed and ignores repeats.
   */
  private final Set<String> watched = new LinkedHashSet<>(List.of("welriza/app", "welriza/entry-link",
      "welriza/resume-frames", "welriza/native-push", "welriza/app-update", "welriza/checkout", "welriza/player",
      "welriza/site-party-control"));
  /**
   * Per channel, how many sent calls have already been printed, so that each call is printed once.
   */
  private final Map<String, Integer> seen = new LinkedHashMap<>();
  /**
   * Each server is created at most once, by the first line that needs it, and kept for the whole
   * run.
   */
  private server.RangeFileServer fileServer;
  private server.UpdateServer updateServer;
  private server.PushBackend pushBackend;
  /**
   * The last job service started by a "job" line; a later "backend" line reports whether it
   * finished and asked to reschedule.
   */
  private JobService lastJob;

  @Test
  public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    FlutterEngine engine = activity.getFlutterEngine();
    BinaryMessenger messenger = engine.dartExecutor.binaryMessenger;
    // Lines are handled strictly in order, so each line sees the app state left by every earlier
    // one. Blank lines print nothing.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) {
        continue;
      }
      JSONObject in = new JSONObject(line);
      JSONObject out = new JSONObject();
      // Any line with "channel" is treated as a call, even if it also has "host".
      if (in.has("channel")) {
        BinaryMessenger.Reply reply = messenger.callFromDart(in.getString("channel"), in.getString("method"),
            fromJson(in.opt("arguments")));
        // Waits up to 10 seconds. A reply that is still not done prints "pending" instead of
        // failing the run.
        settle(reply, 10000);
        out.put("channel", in.getString("channel")).put("method", in.getString("method"));
        if (!reply.isDone()) {
          out.put("pending", true);
        } else if ("success".equals(reply.kind)) {
          out.put("success", toJson(reply.value));
        } else if ("error".equals(reply.kind)) {
          // Message and details go through toJson, so a null message prints as JSON null.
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
            // The action defaults to ACTION_VIEW and data is optional; the intent reaches the
            // running activity through newIntent.
            Intent intent = new Intent(in.optString("action", Intent.ACTION_VIEW));
            if (in.has("data")) {
              intent.setData(Uri.parse(in.getString("data")));
            }
            controller.newIntent(intent);
            break;
          case "permissionResult":
            // An optional "call" (e.g. requestPermission) is sent first; the request it made and its reply are printed.
            JSONObject asking = in.optJSONObject("call");
            BinaryMessenger.Reply asked = asking == null ? null : messenger.callFromDart(asking.getString("channel"),
                asking.getString("method"), fromJson(asking.opt("arguments")));
            // The request is printed only when a call was sent and the activity has recorded a
            // permission request.
            if (asked != null && shadowOf(activity).getLastRequestedPermission() != null) {
              out.put("requested", new JSONObject().put("requestCode", shadowOf(activity).getLastRequestedPermission().requestCode)
                  .put("permissions", new JSONArray(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
            }
            // "permissions" and "grantResults" are matched by index, so grantResults needs at
            // least as many entries. A result of 0 also grants that permission in the shadow
            // application, so later checks see it as held.
            String[] permissions = (String[]) toArray(in.getJSONArray("permissions"), new String[0]);
            int[] results = new int[permissions.length];
            for (int i = 0; i < results.length; i++) {
              results[i] = in.getJSONArray("grantResults").getInt(i);
              if (results[i] == 0) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
              }
            }
            // A request the activity started is answered as Android does, through the permission activity's result.
            org.robolectric.shadows.ShadowActivity.IntentForResult asks = shadowOf(activity).peekNextStartedActivityForResult();
            // Peeked first so an unrelated started activity is not consumed. Only a
            // REQUEST_PERMISSIONS intent is taken and answered with result code -1, which is
            // Activity.RESULT_OK. Otherwise the line's "requestCode" is required and the result
            // goes straight to onRequestPermissionsResult.
            if (asks != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asks.intent.getAction())) {
              shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
                  .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                  .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            } else {
              activity.onRequestPermissionsResult(in.getInt("requestCode"), permissions, results);
            }
            if (asked != null) {
              settle(asked, 10000);
              // Printed with String.valueOf, so this is the Reply's own text form, not the JSON
              // form used for channel lines.
              out.put("reply", String.valueOf(asked));
            }
            break;
          case "activityResult":
            Intent data = in.has("data") ? new Intent().setData(Uri.parse(in.getString("data"))) : null;
            activity.onActivityResult(in.getInt("requestCode"), in.getInt("resultCode"), data);
            break;
          case "push":
            // Every field of "data" becomes a string extra, since getString also turns numbers and
            // booleans into text. A new service instance is created and started for each push
            // line.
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
            // The token is set before the service starts, so it is in place when the service
            // handles the NEW_TOKEN intent.
            com.google.firebase.messaging.FirebaseMessaging.setToken(in.getString("token"));
            Robolectric.buildService(NativePushMessagingService.class, token).create().startCommand(0, 1);
            break;
          case "job":
            int jobId = in.getInt("jobId");
            // Job id 24729 picks the renewal job service; any other id runs the general push job.
            Class<? extends JobService> jobType = jobId == 24729 ? NativePushRenewalJobService.class
                : NativePushJobService.class;
            JobService service = Robolectric.buildService(jobType).create().get();
            lastJob = service;
            // The job runs with parameters built from that id and empty extras; the boolean that
            // onStartJob returns is printed as "started".
            out.put("started", service.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(),
                new Bundle(), null, 0, false, false, false, null, null, null)));
            break;
          case "transfer":
            // "owner" and "id" are required longs. The printed value is the id of the last
            // notification the service put in the foreground.
            Intent transfer = new Intent().putExtra("owner", in.getLong("owner")).putExtra("id", in.getLong("id"));
            NativeTransferService transferService = Robolectric.buildService(NativeTransferService.class, transfer).create()
                .startCommand(0, 1).get();
            out.put("foreground", shadowOf(transferService).getLastForegroundNotificationId());
            break;
          case "fileServer":
            // Starts the local download server once (port, size, rate in bytes/s) and allows its origin;
            // "version" switches the served file. Prints its ETag, SHA-256 and the requests it saw.
            if (fileServer == null) {
              // Port, size and rate apply only on the first such line; later lines can still
              // switch the version.
              fileServer = new server.RangeFileServer(in.getInt("port"), in.getInt("size"), in.optInt("rate"));
              System.setProperty("welriza.download.origin", fileServer.origin());
            }
            if (in.has("version")) {
              fileServer.setVersion(in.getInt("version"));
            }
            out.put("etag", fileServer.etag()).put("sha256", server.UpdateServer.sha256(fileServer.body()))
                .put("requests", new JSONArray(fileServer.takeRequests()));
            break;
          case "downloadFiles":
            // Lists the app's range-download files (owner/name, length, SHA-256).
            java.io.File nativeDir = new java.io.File(activity.getExternalFilesDir("Download"), "native");
            JSONArray files = new JSONArray();
            // A nonexistent native folder yields an empty list. Each child is treated as an owner
            // directory whose files are reported.
            for (java.io.File ownerDir : nativeDir.listFiles() == null ? new java.io.File[0] : nativeDir.listFiles()) {
              for (java.io.File file : ownerDir.listFiles()) {
                files.put(new JSONObject().put("file", ownerDir.getName() + "/" + file.getName()).put("length", file.length())
                    .put("sha256", server.UpdateServer.sha256(Files.readAllBytes(file.toPath()))));
              }
            }
            out.put("files", files);
            break;
          case "createView":
            String type = in.getString("type");
            int id = in.getInt("id");
            // Added before creation, so calls the view sends while it is being created are printed
            // after this line.
            watched.add(type + "/" + id);
            PlatformView view = engine.createView(type, id, fromJson(in.opt("arguments")));
            out.put("view", view.getClass().getSimpleName());
            if (view.getView() instanceof WebView) {
              out.put("url", ((WebView) view.getView()).getUrl());
            }
            break;
          case "destroy":
            // An optional "call" is sent just before the activity is destroyed; its reply is printed.
            JSONObject last = in.optJSONObject("call");
            BinaryMessenger.Reply inFlight = last == null ? null : messenger.callFromDart(last.getString("channel"),
                last.getString("method"), fromJson(last.opt("arguments")));
            // The call is sent before pause, stop and destroy, so its reply shows how a request in
            // flight is answered once the activity is gone. With no call, settle waits out the
            // full 10 seconds and "null" is printed.
            controller.pause().stop().destroy();
            settle(inFlight, 10000);
            out.put("reply", String.valueOf(inFlight));
            break;
          case "update":
            // Starts the local update server once (size, rate) and points the manifest at it; sets the release
            // it offers (build, version, notes, minimum, tamper) and the device's answers (installedCode, the
            // archive's code, canInstall). Prints the update files and the last activity started, with what
            // the provider gives for its content URI.
            if (updateServer == null) {
              // Size and rate apply only on the first update line; the release and the device
              // answers are set again on every line.
              updateServer = new server.UpdateServer(in.getInt("size"), in.optInt("rate"));
              System.setProperty("welriza.update.manifest", updateServer.manifestUrl());
            }
            int build = in.getInt("build");
            updateServer.setRelease(build, in.getString("version"), in.getString("notes"), in.optInt("minimum"),
                in.optBoolean("tamper"));
            // The archive's code keeps the installed code's thousands and replaces the last three
            // digits with the build: installed 5012 with build 7 gives 5000 + 7 = 5007.
            AppUpdateTest.setUpDevice(activity, in.getLong("installedCode"), in.getLong("installedCode") / 1000 * 1000
                + build, in.optBoolean("canInstall"));
            String[] updateFiles = activity.appBridge.workDir.list();
            out.put("files", new JSONArray(updateFiles == null ? List.of() : List.of(updateFiles)));
            // Takes the next started activity, so each one is printed by one update line only.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
              out.put("started", new JSONObject().put("action", started.getAction()).put("type", started.getType())
                  .put("data", started.getDataString()));
              // For a content URI, the size column and the full contents are read back through the
              // content resolver; try-with-resources closes the cursor and the descriptor.
              if ("content".equals(started.getScheme())) {
                try (android.database.Cursor cursor = activity.getContentResolver().query(started.getData(), null, null,
                    null, null); android.os.ParcelFileDescriptor fd = activity.getContentResolver()
                    .openFileDescriptor(started.getData(), "r")) {
                  cursor.moveToFirst();
                  out.put("providerSize", cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)));
                  out.put("providerSha256", server.UpdateServer.sha256(new java.io.FileInputStream(fd.getFileDescriptor())
                      .readAllBytes()));
                }
              }
            }
            break;
          case "notifications":
            // Switches the app's notifications on or off as the user would in the system settings ("enabled"),
            // then prints the tags of the notifications shown and the pending job ids.
            android.app.NotificationManager shown = activity.getSystemService(android.app.NotificationManager.class);
            // Without "enabled" the setting is left as it was, and only the current state is
            // printed.
            if (in.has("enabled")) {
              shadowOf(shown).setNotificationsEnabled(in.getBoolean("enabled"));
            }
            JSONArray tags = new JSONArray();
            for (android.service.notification.StatusBarNotification sbn : shown.getActiveNotifications()) {
              tags.put(sbn.getTag());
            }
            JSONArray jobs = new JSONArray();
            for (android.app.job.JobInfo job : activity.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
              jobs.put(job.getId());
            }
            out.put("active", tags).put("pendingJobs", jobs);
            break;
          case "media":
            // Serves a generated MP4 declaring "tracks" ("video", "audio:lang", "text:lang:first cue") with the
            // local file server (started on "port" if need be) and allows its origin.
            if (fileServer == null) {
              // Size 0 and rate 0 are passed when this line starts the server, because the body is
              // replaced right after with the generated file.
              fileServer = new server.RangeFileServer(in.getInt("port"), 0, 0);
              System.setProperty("welriza.download.origin", fileServer.origin());
            }
            fileServer.setBody(PlayerChannelTest.mp4(in.getLong("durationMs"), in.getInt("width"), in.getInt("height"),
                (String[]) toArray(in.getJSONArray("tracks"), new String[0])));
            out.put("origin", fileServer.origin()).put("bytes", fileServer.body().length);
            break;
          case "window":
            // The window's keep-screen-on flag and brightness override (-1 = none).
            out.put("keepScreenOn", (activity.getWindow().getAttributes().flags & 128) != 0)
                .put("screenBrightness", activity.getWindow().getAttributes().screenBrightness);
            break;
          case "backend":
            // Starts the local app backend once (its URL becomes -Dwelriza.api.base) and sets the signed-in
            // "account" with its "preferences", "wrongBinding" and "lastSequence" (binding → n). Prints the
            // requests it saw, the pending jobs, the last job's finish, the renewal store and the notifications
            // posted since the last such line (then dismissed).
            if (pushBackend == null) {
              // Created on the first backend line, which also publishes its base URL as a system
              // property.
              pushBackend = new server.PushBackend();
              System.setProperty("welriza.api.base", pushBackend.baseUrl());
            }
            if (in.has("account")) {
              pushBackend.setAccount(in.getLong("account"), in.getJSONObject("preferences"));
            }
            // optBoolean defaults to false, so a line without "wrongBinding" switches it back off.
            pushBackend.setWrongBinding(in.optBoolean("wrongBinding"));
            JSONObject ahead = in.optJSONObject("lastSequence");
            // Each key of "lastSequence" is a binding, and its value is the sequence set for it. A
            // missing object sets none.
            for (Iterator<String> keys = ahead == null ? List.<String>of().iterator() : ahead.keys(); keys.hasNext(); ) {
              String key = keys.next();
              pushBackend.setLastSequence(key, ahead.getLong(key));
            }
            JSONArray pending = new JSONArray();
            for (android.app.job.JobInfo job : activity.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
              pending.put(job.getId());
            }
            out.put("requests", new JSONArray(pushBackend.takeRequests())).put("pendingJobs", pending);
            if (lastJob != null) {
              out.put("lastJob", new JSONObject().put("finished", shadowOf(lastJob).getIsJobFinished())
                  .put("reschedule", shadowOf(lastJob).getIsRescheduleNeeded()));
            }
            // Reads the renewal store directly with its own prefs name, key set and size.
            // "sequence" is the record's epoch, and "pending" is the outstanding request's
            // sequence and kind, or JSON null.
            app.push.RenewalRecord renewal = new app.adapters.MultiTypeAdapter(6, new app.prefs.EncryptedPrefs(activity,
                "encrypted_push_renewal", "welriza.push-renewal.v1", Set.of("renewal"), 16384)).loadRenewal();
            if (renewal != null) {
              app.push.RenewalRequest due = renewal.renewal;
              out.put("renewal", new JSONObject().put("sequence", renewal.epoch).put("pending", due == null ? JSONObject.NULL
                  : new JSONObject().put("sequence", due.sequence).put("attempt", due.kind)));
            }
            android.app.NotificationManager notifications = activity.getSystemService(android.app.NotificationManager.class);
            JSONArray posted = new JSONArray();
            for (android.service.notification.StatusBarNotification sbn : notifications.getActiveNotifications()) {
              // The tap intent is the one saved in the notification's content PendingIntent; its
              // target class, action and data are printed.
              Intent tap = shadowOf(sbn.getNotification().contentIntent).getSavedIntent();
              posted.put(new JSONObject().put("tag", sbn.getTag()).put("title", sbn.getNotification().extras.getString("android.title"))
                  .put("text", sbn.getNotification().extras.getString("android.text")).put("tap", new JSONObject()
                  .put("activity", tap.getComponent().getClassName()).put("action", tap.getAction()).put("data", tap.getDataString())));
            }
            notifications.cancelAll();
            out.put("notifications", posted);
            break;
          // Does nothing itself; only the settle below runs.
          case "idle":
            break;
          default:
            // An unknown host name stops the run, with the offending line in the message.
            throw new IllegalArgumentException("Unknown host line: " + line);
        }
        // Runs the looper for "ms" milliseconds, 200 if absent, so work the host action posted has
        // run before the output is printed.
        settle(null, in.optLong("ms", 200));
      }
      System.out.println(out);
      // Printed after the outcome line, so calls to Dart appear right below the line that caused
      // them.
      printSentToDart(messenger);
    }
    System.out.flush();
  }

  /** Runs the main looper until the reply is done (or, with none, for the given time). */
  static void settle(BinaryMessenger.Reply reply, long millis) {
    long end = System.currentTimeMillis() + millis;
    // The do-while idles at least once, even when millis is 0 or the reply is already done.
    // Between passes it parks 5 ms so other threads can post their results; a final idle after the
    // deadline runs what they posted last.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (reply != null && reply.isDone()) {
        return;
      }
      java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Prints the calls the app sent to Dart since the last line. */
  private void printSentToDart(BinaryMessenger messenger) throws Exception {
    for (String channel : watched) {
      List<MethodCall> calls = messenger.sentToDart(channel);
      // Starts after the calls already printed for this channel, or at 0 when none are recorded.
      int from = seen.getOrDefault(channel, 0);
      for (MethodCall call : calls.subList(from, calls.size())) {
        System.out.println(new JSONObject().put("toDart", channel).put("method", call.method)
            .put("arguments", toJson(call.arguments)));
      }
      // Remembers the new total so the next line prints only later calls.
      seen.put(channel, calls.size());
    }
  }

  /**
   * Converts script JSON to channel values. JSON null becomes null, arrays become lists, and
   * objects become insertion-ordered maps, except that an object whose only key is "$bytes"
   * becomes the decoded byte array. An object with "$bytes" plus any other key stays a map.
   * Numbers, strings and booleans are returned as parsed.
   */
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

  /**
   * Reverse of fromJson, for printing. Null becomes JSON null and byte arrays become {"$bytes":
   * base64}. Lists and maps are converted item by item, with keys turned into strings, and
   * anything else goes through JSONObject.wrap.
   */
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

  /**
   * Reads each element as a string. Passing a String[] gives the result that runtime type, so
   * callers can cast it to String[].
   */
  private static Object[] toArray(JSONArray array, String[] type) throws Exception {
    List<String> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(array.getString(i));
    }
    return list.toArray(type);
  }
}
