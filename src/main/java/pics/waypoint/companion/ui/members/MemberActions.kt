/*
 * Bundles suspend callbacks for listing trip invites, sending an invite with a role, removing a
 * member and revoking an invite, each keyed by trip id.
 */
package pics.waypoint.companion.ui.members

import pics.waypoint.companion.data.net.CreateInviteResponse
import pics.waypoint.companion.data.net.InvitesResponse

class MemberActions(
    val list: suspend (tripId: String) -> InvitesResponse,
    val invite: suspend (tripId: String, email: String, role: String) -> CreateInviteResponse,
    val removeMember: suspend (tripId: String, userId: String) -> Unit,
    val revokeInvite: suspend (tripId: String, inviteId: String) -> Unit,
)
