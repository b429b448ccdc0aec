/*
 * Serializable wrapper for a list of presence members; a missing list decodes as empty.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PresenceResponse(
    val members: List<PresenceMemberDto> = emptyList(),
)
