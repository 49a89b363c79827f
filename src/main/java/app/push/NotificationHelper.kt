/*
 * Posts native push notifications and schedules the NativePushJobService job. showNotification
 * first checks the runtime permission and the system switch, then creates the channel on Android O
 * and later. It then builds a tap intent that opens MainActivity on the payload's target URL and
 * posts the notification under a tag derived from the notification id. scheduleJob registers one
 * persisted job under a fixed id and leaves any pending one alone.
 */
package app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import app.notifications.NotificationChannels
import com.welriza.welriza_app.MainActivity
import com.welriza.welriza_app.NativePushJobService
import com.welriza.welriza_app.R
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One worker thread with a queue of 8: while the thread is busy and the queue is full, AbortPolicy
 * makes execute throw RejectedExecutionException.
 */
val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8), NamedThreadFactory(1), ThreadPoolExecutor.AbortPolicy())

/**
 * Below Android 13 no runtime permission exists, so there only the app-level notifications switch
 * decides.
 */
fun isNotificationAllowed(context: Context): Boolean =
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && (context.getSystemService(
        Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

fun scheduleJob(context: Context) {
    val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    // Returns early when a job with this id is already pending, so repeated calls do not replace
    // or reset it.
    if (scheduler.getPendingJob(24728) != null) return
    // The job needs any network, is persisted across reboots, and backs off exponentially from 30
    // seconds.
    scheduler.schedule(JobInfo.Builder(24728, ComponentName(context, NativePushJobService::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
}

fun showNotification(context: Context, payload: PushPayload) {
    val body = payload.body
    val notificationId = payload.notificationId
    // The notification is dropped without error when posting is not allowed.
    if (!isNotificationAllowed(context)) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.initialize().let { manager.createNotificationChannel(NotificationChannels.buildChannel().apply { NotificationChannels.applyGroup(this); NotificationChannels.applyDefaults(this) }) }
    val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(payload.targetUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // The request code comes from the id's hash, and FLAG_UPDATE_CURRENT updates a matching
    // PendingIntent rather than creating a new one.
    val pendingIntent = PendingIntent.getActivity(context, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannels.builderFor(context) else Notification.Builder(context)
    builder.setSmallIcon(R.drawable.ic_notification_welriza).setContentTitle(payload.title).setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body)).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(pendingIntent)
        .setCategory(Notification.CATEGORY_SOCIAL)
    // The same tag with fixed id 0 means a later payload with the same notification id replaces
    // the earlier notification instead of adding another.
    manager.notify("welriza-native:$notificationId", 0, builder.build())
}
