package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/** Signs out as [signOutFlow] does and stores [target] as the new base URL. */
suspend fun switchBaseUrl(
    container: AppContainer,
    target: String,
    onSignedOut: () -> Unit,
) {
    // Vacation mode, presence, cookies and the session all end first; the new base URL is stored last.
    signOutFlow(container) {}
    container.settingsStore.setBaseUrl(target)
    // Runs only if every preceding step completed without throwing.
    onSignedOut()
}
