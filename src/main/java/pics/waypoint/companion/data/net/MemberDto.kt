/*
 * Serializable member record whose role falls back to "viewer" and isOwner to false when either
 * field is missing.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class MemberDto(
    val id: String,
    val email: String,
    val role: String = "viewer",
    val isOwner: Boolean = false,
)
