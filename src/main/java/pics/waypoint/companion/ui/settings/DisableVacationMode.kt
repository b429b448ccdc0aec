/*
 * Turns vacation mode off through the container's vacation-mode component.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

internal suspend fun disableVacationMode(container: AppContainer) {
    container.vacationMode.disable()
}
