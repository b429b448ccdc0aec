package pics.waypoint.companion.ui.members

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

// Revokes the invite and reloads the lists; a failed revoke is shown as the list error.
internal suspend fun membersSheetRevokeInvite(
    actions: MemberActions,
    slug: String,
    dto: InviteDto,
    loadingList: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String?>,
) {
    // runCatching turns any thrown failure into the fixed list message; the reload only runs after
    // the revoke returned normally.
    runCatching { actions.revokeInvite(slug, dto.id) }
        .onSuccess { reload(loadingList, actions, slug, invites, members, listErr) }
        .onFailure { setListErr(listErr, "Couldn't revoke that invite.") }
}
