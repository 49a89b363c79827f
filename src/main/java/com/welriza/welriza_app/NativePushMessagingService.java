/*
 * Filters and forwards incoming push messages. handleMessage drops intents carrying
 * notification-style keys. It then runs PushReadyCheck on the IO executor and waits up to two
 * seconds; only a TRUE answer schedules work through SetFactory and passes the intent to base
 * handling. Data messages and new tokens are queued as PushDispatchTask kinds 8 and 9.
 */
package com.welriza.welriza_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import jobs.SetFactory;

import messaging.BaseMessagingService;

import app.push.IoExecutors;
import app.push.PushReadyCheck;
import app.push.tasks.PushDispatchTask;
import kotlin.collections.SetsKt;

public final class NativePushMessagingService extends BaseMessagingService {
  @Override
  public final void handleMessage(Intent intent) {
    // Сообщения с ключами gcm.n.* / gcm.notification.* здесь не обрабатываются.
    Bundle extras = intent.getExtras();
    Set keys = extras != null ? extras.keySet() : null;
    if (keys == null) keys = SetsKt.emptySet();
    // A single key such as "gcm.n.title" is enough to return without handling the message.
    if (!keys.isEmpty()) {
      for (String key : (Set<String>) keys) {
        if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return;
      }
    }
    try {
      Future<?> f = IoExecutors.executor.submit(new PushReadyCheck(3, this));
      // The calling thread blocks for up to two seconds. A timeout throws and is swallowed below,
      // and a null or false result also skips handling.
      if (Boolean.TRUE.equals(f.get(2, TimeUnit.SECONDS))) {
        Context applicationContext = getApplicationContext();
        SetFactory.schedule(applicationContext);
        super.handleMessage(intent);
      }
    } catch (Exception exception) {
      // Ошибка или таймаут: сообщение не обрабатывается.
    }
  }

  // The data message is queued by PushDispatchTask kind 8; a full executor drops it.
  @Override
  public final void onMessageReceived(Map<String, String> data) {
    try {
      IoExecutors.executor.execute(new PushDispatchTask(getApplicationContext(), 8, data));
    } catch (RejectedExecutionException exception) {
    }
  }

  // A new token is stored for renewal by PushDispatchTask kind 9.
  @Override
  public final void onNewToken(String token) {
    try {
      IoExecutors.executor.execute(new PushDispatchTask(getApplicationContext(), 9, token));
    } catch (RejectedExecutionException exception) {
    }
  }
}
