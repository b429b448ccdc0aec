/*
 * Saves the charging-only flag, then has the upload scheduler reapply its constraints.
 */
package pics.waypoint.companion.ui.settings

import kotlinx.coroutines.flow.first
import pics.waypoint.companion.di.AppContainer

internal suspend fun updateChargingOnly(container: AppContainer, chargingOnly: Boolean) {
    container.settingsStore.setChargingOnly(chargingOnly)
    // Settings are read only after the suspending write returns, and first() takes one emission
    // and then stops collecting.
    container.uploadScheduler.reapplyConstraints(container.settingsStore.flow.first())
}
