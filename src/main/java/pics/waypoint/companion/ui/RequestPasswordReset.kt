package pics.waypoint.companion.ui

import pics.waypoint.companion.di.AppContainer

/** Ask the server to start a password reset for [email]. */
suspend fun requestPasswordReset(container: AppContainer, email: String) {
    // Nothing is returned on success; a failed request is rethrown.
    container.repository.requestPasswordReset(email).getOrThrow()
}
