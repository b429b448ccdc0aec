/*
 * Serializable result holding an ok flag and a revoked count; missing fields decode as false and
 * zero.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RevokeShareResponse(
    val ok: Boolean = false,
    val revoked: Int = 0,
)
