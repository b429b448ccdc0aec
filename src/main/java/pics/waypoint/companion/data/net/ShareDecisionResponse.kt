/*
 * Decoded share-decision reply; any field missing from the payload defaults to false or null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ShareDecisionResponse(
    val ok: Boolean = false,
    val share: ShareDto? = null,
    val denied: Boolean = false,
)
