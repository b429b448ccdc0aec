/*
 * Writes the upload quality string to the settings store, mirroring updateUploadQuality.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

private suspend fun updateUploadQualityAgain(container: AppContainer, value: String) {
    container.settingsStore.setUploadQuality(value)
}
