/*
 * Builds a suspend loader for trashed trips, and a failed Result is rethrown as its exception.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.TrashedTripDto
import pics.waypoint.companion.di.AppContainer

internal fun trashedTripsLoader(container: AppContainer): suspend () -> List<TrashedTripDto> =
    { container.repository.trash().getOrThrow() }
