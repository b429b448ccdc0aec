package pics.waypoint.companion.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import pics.waypoint.companion.WaypointApp
import pics.waypoint.companion.util.Permissions
import pics.waypoint.companion.work.Notifications

/** Foreground service that watches the MediaStore image collection and
 *  queues an upload scan whenever it changes. When presence sharing is on
 *  and location access is granted, the same service also runs live trip
 *  location. */
class VacationModeService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var observer: ContentObserver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val app = applicationContext as WaypointApp
        observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                app.container.uploadScheduler.enqueueScanNow()
            }
        }.also {
            // With notifyForDescendants set to true, changes to individual image URIs under the
            // collection also trigger a scan.
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, it
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = applicationContext as WaypointApp
        // Blocks the main thread until the first settings value arrives, so the notification text
        // and the foreground type agree with the current setting.
        val presenceOn = runBlocking { app.container.settingsStore.flow.first().presenceEnabled }
        val upgrade = presenceOn && Permissions.hasLocationAccess(this)
        val notification = Notifications.serviceStatus(
            context = this,
            text = if (upgrade) {
                "Watching for new photos · sharing live location"
            } else {
                "Watching for new camera photos"
            },
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            // Add the location type only when live location is shared.
            if (upgrade) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            // Passing the type mask here is what makes the notification and service run as data
            // sync, or as data sync plus location when live location is shared.
            startForeground(1002, notification, type)
        } else {
            startForeground(1002, notification)
        }
        // Trip location starts only after startForeground, once the service already holds the
        // location type.
        if (upgrade) app.container.tripLocation.start()
        // Clear any pause left by an earlier timeout and drop its notification.
        runCatching {
            // Zero marks the watcher as not paused. noteTimeout stores a pause time in seconds
            // since the epoch.
            runBlocking { app.container.settingsStore.setWatcherPausedAt(0L) }
            NotificationManagerCompat.from(this).cancel(1005)
        }
        // START_STICKY asks the system to restart the service after it is killed. The intent may
        // then be null, and this method never reads it.
        return START_STICKY
    }

    // Called when the system stops this foreground service for exceeding
    // its time limit: record the pause and tell the user.
    override fun onTimeout(startId: Int) {
        noteTimeout()
        stopSelf()
    }

    /**
     * This overload also reports the foreground type that timed out. Both overloads take the same
     * action.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        noteTimeout()
        stopSelf()
    }

    private fun noteTimeout() {
        val app = applicationContext as WaypointApp
        runCatching {
            runBlocking {
                app.container.settingsStore.setWatcherPausedAt(System.currentTimeMillis() / 1000)
            }
        }
        runCatching { Notifications.notifyWatcherPaused(this) }
    }

    override fun onDestroy() {
        // The observer must be unregistered, or the resolver keeps the observer and the service
        // alive.
        observer?.let { contentResolver.unregisterContentObserver(it) }
        observer = null
        (applicationContext as WaypointApp).container.tripLocation.stop()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, VacationModeService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VacationModeService::class.java))
        }
    }
}
