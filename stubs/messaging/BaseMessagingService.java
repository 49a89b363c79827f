// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: hands a data message or a new token to the app's overrides.
package messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleMessage(intent);
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    /**
     * NEW_TOKEN passes the "token" extra to onNewToken; anything else passes its String extras,
     * without google.*, gcm.*, from and collapse_key, to onMessageReceived.
     */
    public void handleMessage(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
                        || key.equals("from") || key.equals("collapse_key")) {
                    continue;
                }
                data.put(key, (String) value);
            }
        }
        onMessageReceived(data);
    }

    public void onMessageReceived(Map<String, String> data) {
    }

    public void onNewToken(String token) {
    }
}
