/*
 * Stores the chosen theme mode string in the settings store.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

internal suspend fun updateThemeMode(container: AppContainer, themeMode: String) {
    container.settingsStore.setThemeMode(themeMode)
}
