/*
 * Builds a suspend action that restores a trashed trip by id, and failures throw.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.di.AppContainer

internal fun restoreTripAction(container: AppContainer): suspend (String) -> Unit =
    { id -> container.repository.restoreTrip(id).getOrThrow() }
