package pics.waypoint.companion.ui.settings

import android.webkit.CookieManager
import pics.waypoint.companion.di.AppContainer

/** Signs out, clears cookies and stores [target] as the new base URL. */
suspend fun switchBaseUrl(
    container: AppContainer,
    target: String,
    onSignedOut: () -> Unit,
) {
    // Presence stops and the session ends before cookies go, and the new base URL is stored last.
    container.tripLocation.stop()
    container.repository.signOut()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    container.settingsStore.setBaseUrl(target)
    // Runs only if every preceding step completed without throwing.
    onSignedOut()
}
