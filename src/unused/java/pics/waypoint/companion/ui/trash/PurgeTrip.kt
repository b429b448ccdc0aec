/*
 * Permanently deletes one trashed trip. It then clears the busy marker and either shows a retry
 * snackbar on failure or reloads the list on success.
 */
package pics.waypoint.companion.ui.trash

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.TrashedTripDto

private suspend fun purgeTrip(
  snackbarHostState: SnackbarHostState,
  actions: TrashActions,
  trip: TrashedTripDto,
  busyId: MutableState<String?>,
  loading: MutableState<Boolean>,
  trips: MutableState<List<TrashedTripDto>>,
  error: MutableState<String?>,
) {
  var failed: Boolean = false
  try {
    actions.purge(trip.id)
  } catch (e: Throwable) {
    failed = true
  }
  // Cleared before branching, so both success and failure end with no trip marked busy.
  setBusyId(busyId = busyId, value = null)
  if (failed) {
    snackbarHostState.showSnackbar(message = "Couldn't permanently delete this trip. Please try again.")
  } else {
    reload(loading, actions, trips, error, false)
  }
}
