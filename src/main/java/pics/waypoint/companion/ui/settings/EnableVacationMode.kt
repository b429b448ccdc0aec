/*
 * Turns vacation mode on through the container's vacation-mode component.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

internal suspend fun enableVacationMode(container: AppContainer) {
    container.vacationMode.enable()
}
