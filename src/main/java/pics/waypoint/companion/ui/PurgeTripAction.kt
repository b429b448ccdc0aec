/*
 * Builds a suspend action that purges a trip by id, and failures throw.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.di.AppContainer

internal fun purgeTripAction(container: AppContainer): suspend (String) -> Unit =
    { id -> container.repository.purgeTrip(id).getOrThrow() }
