/*
 * Asks the repository to create a vacation named by newName, then writes the result into the
 * caller's Compose state holders instead of returning it.
 */
package pics.waypoint.companion.ui.home

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.vacations.createTripError

suspend fun createTrip(
    container: AppContainer,
    newName: MutableState<String>,
    creating: MutableState<Boolean>,
    showCreate: MutableState<Boolean>,
    vacations: MutableState<List<VacationDto>>,
    error: MutableState<String?>,
    createErr: MutableState<String?>,
) {
    val result = container.repository.createVacation(newName.value)
    result.onSuccess { created ->
        creating.value = false
        showCreate.value = false
        // Prepends the new trip, so [A, B] becomes [created, A, B].
        vacations.value = listOf(created) + vacations.value
        error.value = null
    }
    // On failure, showCreate and the list stay unchanged, and createErr gets a message.
    result.onFailure { creating.value = false; createErr.value = createTripError(it) }
}
