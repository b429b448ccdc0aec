/*
 * Runs the trip deletion and updates the UI flags: success clears both flags and reports the
 * deleted id, while failure clears only the busy flag and sends an error notice.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState

internal suspend fun deleteTripAndNotify(actions: ManageActions, slug: String, onDeleted: (String, String) -> Unit, vacationName: String?, deletingTrip: MutableState<Boolean>, confirmDeleteTrip: MutableState<Boolean>, notify: (String) -> Unit) {
    val result = runCatching { actions.deleteTrip(slug) }
    result.onSuccess {
        deletingTrip.value = false
        confirmDeleteTrip.value = false
        // A null vacationName is reported as "Trip".
        onDeleted(it.id, vacationName ?: "Trip")
    }
    result.onFailure { deletingTrip.value = false }.onFailure { notify(deleteTripError(it)) }
}
