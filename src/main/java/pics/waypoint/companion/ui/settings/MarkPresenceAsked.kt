/*
 * Records in the settings store that presence has been asked.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

internal suspend fun markPresenceAsked(container: AppContainer) {
    container.settingsStore.setPresenceAsked()
}
