package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** Request body naming the user to delete. */
@Serializable
data class AdminUserDelete(
    val userId: String,
)
