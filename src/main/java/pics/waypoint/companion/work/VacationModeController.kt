package pics.waypoint.companion.work

import android.content.Context
import kotlinx.coroutines.flow.first
import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.data.SettingsStore
import pics.waypoint.companion.service.VacationModeService

/**
 * Mode lifecycle: setting on/off, enqueueing the upload policy, scheduling auto-off,
 * and starting the service.
 */
class VacationModeController(
    private val appContext: Context,
    private val settings: SettingsStore,
    private val scheduler: UploadScheduler,
) {

    /**
     * Turning the mode on stores the start time and keeps any still-future auto-off; clears a
     * stale one and re-arms everything from the stored settings.
     */
    suspend fun enable() {
        val nowSec = System.currentTimeMillis() / 1000
        settings.setVacationMode(true, nowSec)
        // An auto-off time that is already in the past must not stop a window the user just opened.
        val enabled = settings.flow.first()
        if (enabled.modeEndAtSec in 1..nowSec) settings.setModeEndAt(0L)
        // Re-read so the schedule sees the cleared end time, not the stale snapshot.
        val current = settings.flow.first()
        scheduler.scheduleVacationMode(current)
        if (current.modeEndAtSec > 0L) scheduler.scheduleAutoOff(current.modeEndAtSec)
        else scheduler.cancelAutoOff()
        VacationModeService.start(appContext)
    }

    /**
     * Clears the end time too, so a later enable starts without an old auto-off.
     */
    suspend fun disable() {
        settings.setVacationMode(false, 0L)
        settings.setModeEndAt(0L)
        scheduler.cancelVacationMode()
        scheduler.cancelAutoOff()
        VacationModeService.stop(appContext)
    }

    /** Enqueues an immediate scan. */
    fun syncNow() {
        scheduler.enqueueScanNow()
    }

    /** Reschedule the auto-off job to match [Settings.modeEndAtSec] after it changes. */
    suspend fun updateAutoOff() {
        val current = settings.flow.first()
        // With the mode off no auto-off job should exist, so a changed end time is ignored.
        if (!current.vacationModeOn) return
        if (current.modeEndAtSec > 0L) scheduler.scheduleAutoOff(current.modeEndAtSec)
        else scheduler.cancelAutoOff()
    }

    /**
     * Re-arm scheduled work and the service while the mode is on. An auto-off time that
     * has already passed disables the mode instead of resuming it.
     */
    suspend fun resume() {
        val current = settings.flow.first()
        if (!current.vacationModeOn) return
        val nowSec = System.currentTimeMillis() / 1000
        // 1..nowSec skips 0 (no auto-off) and includes an end time equal to now.
        if (current.modeEndAtSec in 1..nowSec) {
            disable()
        } else {
            scheduler.scheduleVacationMode(current)
            if (current.modeEndAtSec > 0L) scheduler.scheduleAutoOff(current.modeEndAtSec)
            VacationModeService.start(appContext)
        }
    }
}
