/*
 * Restores one trashed trip when invoked. The trip is marked busy at once, then a coroutine in the
 * given scope calls restore, clears the busy marker, and shows a retry snackbar on failure or
 * reloads the list on success.
 */
package pics.waypoint.companion.ui.trash

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.TrashedTripDto

/** Marks the trip as busy and restores it in the background, reloading the list on success. */
private class RestoreTripAction(
  private val trip: TrashedTripDto,
  private val scope: CoroutineScope,
  private val busyId: MutableState<String?>,
  private val snackbarHostState: SnackbarHostState,
  private val actions: TrashActions,
  private val loading: MutableState<Boolean>,
  private val trips: MutableState<List<TrashedTripDto>>,
  private val error: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Set before launching, so the trip reads as busy as soon as invoke returns, before the
    // suspending restore call begins.
    setBusyId(busyId = busyId, value = trip.id)
    scope.launch {
      var failed: Boolean = false
      try {
        actions.restore(trip.id)
      } catch (e: Throwable) {
        failed = true
      }
      setBusyId(busyId = busyId, value = null)
      if (failed) {
        snackbarHostState.showSnackbar(message = "Couldn't restore this trip. Please try again.")
      } else {
        reload(loading, actions, trips, error, false)
      }
    }
  }
}
