/*
 * Saves the Wi-Fi-only flag, then has the upload scheduler reapply constraints from freshly read
 * settings.
 */
package pics.waypoint.companion.ui.settings

import kotlinx.coroutines.flow.first
import pics.waypoint.companion.di.AppContainer

internal suspend fun setWifiOnlyAndReapply(container: AppContainer, value: Boolean) {
    container.settingsStore.setWifiOnly(value)
    container.uploadScheduler.reapplyConstraints(container.settingsStore.flow.first())
}
