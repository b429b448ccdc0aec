package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/**
 * Identical body to markPresenceAsked, so both paths set the same asked flag.
 */
internal suspend fun markPresenceAskedOnDismiss(container: AppContainer) {
    container.settingsStore.setPresenceAsked()
}
