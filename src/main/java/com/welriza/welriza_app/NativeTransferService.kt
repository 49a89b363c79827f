/*
 * Runs a download as a foreground service: each start command shows an ongoing notification that
 * opens MainActivity, then asks the NativeDownloadManager singleton to start the transfer named by
 * the intent's owner and id extras. A start that throws is handed to a DispatchRunnable on the
 * main thread. Destruction and foreground timeout both cancel outstanding downloads.
 */
package com.welriza.welriza_app

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.push.IdleCallback
import app.push.NativeDownloadManager
import app.push.work.DispatchRunnable

class NativeTransferService : Service() {

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Overwritten by every onStartCommand, so it holds only the latest start request's id.
     */
    var startId = 0

    companion object {
        const val NO_FLAGS = 0
    }

    override fun onDestroy() {
        val manager = NativeDownloadManager.Companion.getInstance(this)
        // Checks activeFlags under the manager's lock, so cancelAll runs only when some flags
        // remain.
        val empty = synchronized(manager) {
            manager.activeFlags.isEmpty()
        }
        if (!empty) {
            NativeDownloadManager.Companion.getInstance(this).cancelAll()
        }
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        this.startId = startId

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; on older releases the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.core.NotificationChannels.register()
            manager.createNotificationChannel(app.core.NotificationChannels.downloadChannel())
        }
        val intentToMain = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intentToMain, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, "welriza-downloads")
        builder.setSmallIcon(R.drawable.ic_notification_welriza)
        builder.setContentTitle("دانلود در نمونه")
        builder.setContentText("وضعیت و ادامهٔ دریافت در دانلودهای من")
        builder.setContentIntent(pendingIntent)
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)
        val forgroundNotification = builder.build()
        // Promotes the service before the download starts, so the transfer runs with the
        // notification shown.
        startForeground(20020, forgroundNotification);

        // A missing intent or extra gives 0L for owner and id.
        val owner = intent?.getLongExtra("owner", 0L) ?: 0L
        val id = intent?.getLongExtra("id", 0L) ?: 0L

        try {
            NativeDownloadManager.Companion.getInstance(this).startDownload(owner, id, IdleCallback(this))
        } catch (e: Exception) {
            mainHandler.post(DispatchRunnable(8, this))
        }

        // If the process is killed, the system does not recreate the service to resume the
        // download.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Cancels downloads and removes the notification before stopping once the foreground time
     * limit expires.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        NativeDownloadManager.Companion.getInstance(this).cancelAll()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
