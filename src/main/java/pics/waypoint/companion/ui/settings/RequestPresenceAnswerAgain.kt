package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/**
 * Identical body to requestPresenceAnswer, so both paths set the same asked flag.
 */
internal suspend fun requestPresenceAnswerAgain(container: AppContainer) {
    container.settingsStore.setPresenceAsked()
}
