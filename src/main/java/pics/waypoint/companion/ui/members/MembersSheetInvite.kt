package pics.waypoint.companion.ui.members

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.CreateInviteResponse
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

// Sends the invite; on success stores the response, clears the e-mail field and reloads the lists.
internal suspend fun membersSheetInvite(
    actions: MemberActions,
    slug: String,
    email: MutableState<String>,
    role: MutableState<String>,
    creating: MutableState<Boolean>,
    created: MutableState<CreateInviteResponse?>,
    loadingList: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String?>,
    createErr: MutableState<String?>,
) {
    // Any exception from the call, network or otherwise, lands in onFailure; creating is reset on
    // both paths so the form never stays busy.
    runCatching { actions.invite(slug, email.value, role.value) }
        .onSuccess { resp ->
            setCreating(creating, false)
            // The response is stored before reloading so the result shows even if the reload then
            // fails.
            setCreated(created, resp)
            // Clearing the e-mail happens only on success, so a failed send keeps the address for
            // another try.
            setEmail(email, "")
            reload(loadingList, actions, slug, invites, members, listErr)
        }
        .onFailure { e ->
            setCreating(creating, false)
            // The message comes from the thrown error, unlike revoke which always shows one fixed
            // text.
            setCreateErr(createErr, inviteErrorText(e))
        }
}
