package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * A reply without an id still decodes, with id left as an empty string.
 */
@Serializable
data class DeleteVacationResponse(
    val ok: Boolean = false,
    val id: String = "",
    /** How many photos went to Trash with the trip. */
    val deleted: Int = 0,
)
