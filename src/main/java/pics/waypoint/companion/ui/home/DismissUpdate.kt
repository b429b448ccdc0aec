/*
 * Records the offered update's latest version code, widened to Long, as dismissed in the settings
 * store.
 */
package pics.waypoint.companion.ui.home

import pics.waypoint.companion.data.net.AppVersionResponse
import pics.waypoint.companion.di.AppContainer

suspend fun dismissUpdate(container: AppContainer, avail: AppVersionResponse) {
    container.settingsStore.setDismissedUpdateCode(avail.latestVersionCode.toLong())
}
