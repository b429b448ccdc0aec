package pics.waypoint.companion.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import pics.waypoint.companion.data.Settings

/**
 * Vacation Mode's work on WorkManager: a periodic scan of the photo library under the Wi-Fi-only and
 * charging-only constraints, an immediate scan ("Sync now", the library watcher), the upload queue
 * drain, and the auto-off at the chosen end time.
 */
class UploadScheduler(private val context: Context) {
    private val workManager get() = WorkManager.getInstance(context)

    fun scheduleVacationMode(settings: Settings) {
        workManager.enqueueUniquePeriodicWork(
            SCAN_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<LibraryScanWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints(settings))
                .build(),
        )
    }

    fun cancelVacationMode() {
        workManager.cancelUniqueWork(SCAN_PERIODIC)
        workManager.cancelUniqueWork(SCAN_NOW)
    }

    fun scheduleAutoOff(endAtSec: Long) {
        val delayMs = (endAtSec * 1000 - System.currentTimeMillis()).coerceAtLeast(0L)
        workManager.enqueueUniqueWork(
            AUTO_OFF,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AutoOffWorker>().setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build(),
        )
    }

    fun cancelAutoOff() {
        workManager.cancelUniqueWork(AUTO_OFF)
    }

    /** A scan right away; it adds what is new to the ledger and then drains the queue. */
    fun enqueueScanNow() {
        workManager.enqueueUniqueWork(SCAN_NOW, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<LibraryScanWorker>().build())
    }

    /**
     * Drains the upload ledger once a network is up. Manual rows go on any network; UploadWorker
     * itself holds auto rows to Wi-Fi-only and charging-only. A run already going gets this one
     * queued after it, so rows added meanwhile are not left behind.
     */
    fun enqueueUpload() {
        workManager.enqueueUniqueWork(
            UPLOAD,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    /** After Wi-Fi-only or charging-only changed: the periodic scan takes the new constraints. */
    fun reapplyConstraints(settings: Settings) {
        if (settings.vacationModeOn) scheduleVacationMode(settings)
    }

    private fun constraints(settings: Settings) = Constraints.Builder()
        .setRequiredNetworkType(if (settings.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .setRequiresCharging(settings.chargingOnly)
        .build()

    companion object {
        const val SCAN_PERIODIC = "vacation-scan"
        const val SCAN_NOW = "vacation-scan-now"
        const val AUTO_OFF = "vacation-auto-off"
        const val UPLOAD = "upload-queue"
    }
}
