package pics.waypoint.companion.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The notifications of Vacation Mode and the upload queue, on one channel. Ids: 1001 upload
 * progress, 1002 the service's status, 1003 storage full, 1004 caption limit, 1005 watcher paused.
 */
object Notifications {
    private const val CHANNEL = "vacation_mode"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Vacation Mode", NotificationManager.IMPORTANCE_LOW))
    }

    fun uploadProgress(context: Context, done: Int, total: Int): Notification =
        builder(context, "Uploading photos", "$done of $total")
            .setProgress(total, done, false)
            .setOngoing(true)
            .build()

    fun storageFull(context: Context): Notification =
        builder(context, "Storage full", "Uploads are paused — free space or ask your admin for more").build()

    fun serviceStatus(context: Context, text: String): Notification =
        builder(context, "Vacation Mode is on", text).setOngoing(true).build()

    fun captionLimit(context: Context, text: String): Notification =
        builder(context, "AI captions", text).build()

    /** Posted when Android stops the watcher for running too long; the app offers to resume it. */
    fun notifyWatcherPaused(context: Context) {
        NotificationManagerCompat.from(context).notify(
            1005,
            builder(context, "Vacation Mode paused", "Android stopped watching for new photos. Open the app to resume.").build(),
        )
    }

    private fun builder(context: Context, title: String, text: String): NotificationCompat.Builder {
        ensureChannel(context)
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
    }
}
