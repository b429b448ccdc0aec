/*
 * Submits an optional rating with a message through the repository; a failed result is thrown to
 * the caller.
 */
package pics.waypoint.companion.ui.settings

import pics.waypoint.companion.di.AppContainer

/** @see [pics.waypoint.companion.data.net.WaypointRepository.sendFeedback]. */
suspend fun sendFeedback(container: AppContainer, rating: Int?, message: String) {
    container.repository.sendFeedback(rating, message).getOrThrow()
}
