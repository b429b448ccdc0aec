/*
 * Removes a saved share by its vacation id and reports the result through the caller's Compose
 * state or snackbar.
 */
package pics.waypoint.companion.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.SavedShareDto
import pics.waypoint.companion.di.AppContainer

suspend fun removeSavedShare(
    container: AppContainer,
    target: SavedShareDto,
    reloadKey: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
) {
    val result = container.repository.removeSavedShare(target.vacationId)
    // The only success signal is a counter bump, for example from 3 to 4.
    result.onSuccess { reloadKey.value = reloadKey.value + 1 }
    result.onFailure { snackbarHostState.showSnackbar("Couldn't remove — try again.") }
}
