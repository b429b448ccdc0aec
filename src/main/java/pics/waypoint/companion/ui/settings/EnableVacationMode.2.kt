package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/**
 * Delegates entirely to vacationMode; no settings or constraints change here.
 */
private suspend fun enableVacationMode(container: AppContainer) {
    container.vacationMode.enable()
}
