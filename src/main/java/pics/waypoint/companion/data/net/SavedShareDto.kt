package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * A share someone else made that has been saved to the library. [openUrl] is the link used to open it.
 */
@Serializable
data class SavedShareDto(
    val shareId: String,
    val vacationId: String,
    val slug: String? = null,
    val name: String,
    val sharerName: String? = null,
    val scope: String = "trip",
    val cover: String? = null,
    val photoCount: Int = 0,
    val openUrl: String,
    val pinProtected: Boolean = false,
    val expiresAt: String? = null,
)
