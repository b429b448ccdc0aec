package pics.waypoint.companion.ui.settings

import android.webkit.CookieManager
import pics.waypoint.companion.di.AppContainer

/** Turns off vacation mode, signs out, clears cookies and stores [target] as the new base URL. */
suspend fun switchBaseUrl(
    container: AppContainer,
    target: String,
    onSignedOut: () -> Unit,
) {
    // Vacation mode is turned off and presence cleared while the session still exists, as on
    // sign-out; the session ends before cookies go, and the new base URL is stored last.
    container.vacationMode.disable()
    container.tripLocation.stop()
    container.tripLocation.awaitCleared()
    container.repository.signOut()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    container.settingsStore.setBaseUrl(target)
    // Runs only if every preceding step completed without throwing.
    onSignedOut()
}
