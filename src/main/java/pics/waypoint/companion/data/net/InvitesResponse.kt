/*
 * Holds invite and member lists decoded together; absent keys yield empty lists.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class InvitesResponse(
    val invites: List<InviteDto> = emptyList(),
    val members: List<MemberDto> = emptyList()
)
