/*
 * Serializable request carrying one required token string, with no default, so decoding fails
 * without it.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(val token: String)
