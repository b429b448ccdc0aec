package pics.waypoint.companion.ui.home

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import pics.waypoint.companion.di.AppContainer

/**
 * Offers Undo after a trip was moved to Trash; [payload] is "tripId|name".
 * Restores the trip when Undo is tapped and reports a failed restore.
 */
suspend fun undoTripMove(
    payload: String,
    snackbarHostState: SnackbarHostState,
    container: AppContainer,
    reloadKey: MutableState<Int>,
) {
    // With no '|' the whole payload is taken as the id.
    val tripId = payload.substringBefore('|')
    // With no '|' the name falls back to "Trip".
    val name = payload.substringAfter('|', "Trip")
    val result = snackbarHostState.showSnackbar(
        message = "Moved \u201c$name\u201d to Trash",
        actionLabel = "Undo",
        duration = SnackbarDuration.Long,
    )
    // Dismissal or timeout leaves the trip in Trash.
    if (result != SnackbarResult.ActionPerformed) return
    val r = container.repository.restoreTrip(tripId)
    if (r.isSuccess) {
        // A successful restore bumps the reload key so the list shows the trip again.
        reloadKey.value = reloadKey.value + 1
    } else {
        snackbarHostState.showSnackbar(
            message = "Couldn't undo — the trip is still in Settings › Recently deleted.",
        )
    }
}
