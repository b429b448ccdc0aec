/*
 * Builds a suspend loader for online sessions that reads container.repository again on every call.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.OnlineResponse
import pics.waypoint.companion.di.AppContainer

internal fun onlineSessionsLoader(container: AppContainer): suspend () -> OnlineResponse =
    { container.repository.onlineSessions().getOrThrow() }
