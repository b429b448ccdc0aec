/*
 * Serializable payload for a created vacation; absent fields decode as false and null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateVacationResponse(
    val ok: Boolean = false,
    val vacation: VacationDto? = null,
)
