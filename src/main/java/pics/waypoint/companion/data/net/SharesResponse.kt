/*
 * Decoded share-list reply; a missing shares field becomes an empty list, and a missing role
 * becomes null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SharesResponse(
    val shares: List<ShareDto> = emptyList(),
    val role: String? = null,
)
