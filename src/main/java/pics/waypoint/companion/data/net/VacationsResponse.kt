/*
 * Serializable response holding vacation and saved-share lists, each defaulting to empty when
 * absent from input.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class VacationsResponse(
    val vacations: List<VacationDto> = emptyList(),
    val shared: List<SavedShareDto> = emptyList(),
)
