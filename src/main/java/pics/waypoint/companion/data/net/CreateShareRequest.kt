package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Request body for creating a share. Defaults are `scope = "trip"` and
 * `expiresIn = "30d"`; fields left at their defaults are omitted unless the
 * encoder is set to encode defaults.
 */
@Serializable
data class CreateShareRequest(
    val label: String? = null,
    val scope: String = "trip",
    val expiresIn: String = "30d",
    val pin: String? = null,
    val email: String? = null,
)
