/*
 * Persists the given upload quality string through the settings store.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

internal suspend fun updateUploadQuality(container: AppContainer, value: String) {
    container.settingsStore.setUploadQuality(value)
}
