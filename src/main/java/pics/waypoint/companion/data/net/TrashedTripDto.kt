/*
 * Decoded trip record: id, slug and name are required, an absent photoCount becomes zero, and
 * absent deletedAt and purgeAt become null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class TrashedTripDto(
    val id: String,
    val slug: String,
    val name: String,
    val photoCount: Int = 0,
    val deletedAt: String? = null,
    val purgeAt: String? = null,
)
