package pics.waypoint.companion.ui.members

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

private suspend fun removeMember(
    actions: MemberActions,
    slug: String,
    dto: MemberDto,
    loadingList: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String>,
) {
    // A failed removal leaves the lists as they were and only sets the error text; on success the
    // lists are reloaded from the server.
    runCatching { actions.removeMember(slug, dto.id) }
        .onSuccess { reload(loadingList, actions, slug, invites, members, listErr) }
        .onFailure { listErr.value = "Couldn't remove that member." }
}
