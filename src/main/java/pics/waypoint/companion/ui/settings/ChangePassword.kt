package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/** A failed change is rethrown to the caller. */
suspend fun changePassword(
    container: AppContainer,
    current: String,
    updated: String,
) {
    // getOrThrow turns a failed result into an exception, so the caller must catch it.
    container.repository.changePassword(current, updated).getOrThrow()
}
