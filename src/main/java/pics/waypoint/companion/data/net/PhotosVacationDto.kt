package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Vacation row; [role] defaults to "viewer" when it is absent.
 */
@Serializable
data class PhotosVacationDto(
    val id: String,
    val slug: String,
    val name: String,
    val role: String = "viewer",
)
