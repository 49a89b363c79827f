package app.core

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The notification channels the app posts to. The download channel is created by
 * NativeTransferService before its foreground notification.
 */
object NotificationChannels {
    const val DOWNLOADS = "welriza-downloads"

    /** Nothing to do beyond downloadChannel(); kept for the service's start sequence. */
    @JvmStatic
    fun register() {
    }

    /** Low importance, so the ongoing download notification makes no sound. */
    @JvmStatic
    fun downloadChannel(): NotificationChannel {
        return NotificationChannel(DOWNLOADS, "\u062f\u0627\u0646\u0644\u0648\u062f\u0647\u0627", NotificationManager.IMPORTANCE_LOW)
    }
}
