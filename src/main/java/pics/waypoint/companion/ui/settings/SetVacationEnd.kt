/*
 * Stores a vacation end time, then refreshes the auto-off schedule.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/**
 * @see [pics.waypoint.companion.work.VacationModeController.updateAutoOff].
 */
suspend fun setVacationEnd(container: AppContainer, sec: Long) {
    // Passing 0L clears the end time, as resetAutoOff does.
    container.settingsStore.setModeEndAt(sec)
    container.vacationMode.updateAutoOff()
}
