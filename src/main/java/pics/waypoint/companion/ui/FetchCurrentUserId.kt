/*
 * Returns the user id from the repository's me() result, throwing its failure.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.di.AppContainer

suspend fun fetchCurrentUserId(container: AppContainer): String =
    container.repository.me().getOrThrow().user.id
