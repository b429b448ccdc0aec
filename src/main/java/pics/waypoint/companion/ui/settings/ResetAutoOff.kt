package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/**
 * Clears the vacation end time and refreshes the auto-off schedule.
 */
suspend fun resetAutoOff(container: AppContainer) {
    // Zero is written as the end time, then the schedule is recomputed from it.
    container.settingsStore.setModeEndAt(0L)
    container.vacationMode.updateAutoOff()
}
