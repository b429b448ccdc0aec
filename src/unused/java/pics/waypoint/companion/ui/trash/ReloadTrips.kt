/*
 * Refetches the trashed trips by delegating to reload, passing no fifth argument, unlike the purge
 * and restore paths.
 */
package pics.waypoint.companion.ui.trash

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.TrashedTripDto

private suspend fun reloadTrips(
  loading: MutableState<Boolean>,
  actions: TrashActions,
  trips: MutableState<List<TrashedTripDto>>,
  error: MutableState<String?>,
) {
  reload(loading, actions, trips, error)
}
