package pics.waypoint.companion.ui.settings

import android.webkit.CookieManager
import pics.waypoint.companion.di.AppContainer

/** Turns off vacation mode, clears cookies and signs out, then calls [onSignedOut]. */
suspend fun signOutFlow(container: AppContainer, onSignedOut: () -> Unit) {
    // Vacation mode is turned off and presence stopped before sign-out, while the session still
    // exists.
    container.vacationMode.disable()
    container.tripLocation.stop()
    container.tripLocation.awaitCleared()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    container.repository.signOut()
    // Called only after every step above finishes; an exception skips it.
    onSignedOut()
}
