package pics.waypoint.companion.ui.members

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.CreateInviteResponse
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

// Extracted from MembersSheet's content lambda
// as a `() -> Unit` that sends an invite.
internal class MembersSheetLambda16(
    private val scope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val roleState: MutableState<String>,
    private val actions: MemberActions,
    private val slug: String,
    private val creatingState: MutableState<Boolean>,
    private val createdState: MutableState<CreateInviteResponse?>,
    private val loadingListState: MutableState<Boolean>,
    private val invitesState: MutableState<List<InviteDto>>,
    private val membersState: MutableState<List<MemberDto>>,
    private val listErrState: MutableState<String?>,
    private val createErrState: MutableState<String?>,
) : () -> Unit {
    /**
     * Fires when the invite button is pressed; the e-mail and role are read from their states at
     * that moment, not when this object was built.
     */
    override operator fun invoke() {
        // Both error states are passed: a failed send writes the create error, while a failed
        // reload after success writes the list error.
        membersSheetLambda16Impl(
            scope,
            emailState,
            roleState,
            actions,
            slug,
            creatingState,
            createdState,
            loadingListState,
            invitesState,
            membersState,
            listErrState,
            createErrState,
        )
    }
}
