package pics.waypoint.companion.ui.members

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

// Extracted from MembersSheet's content lambda
// as a `() -> Unit` that revokes a pending invite.
internal class MembersSheetLambda2(
    private val scope: CoroutineScope,
    private val actions: MemberActions,
    private val slug: String,
    private val dto: InviteDto,
    private val loadingListState: MutableState<Boolean>,
    private val invitesState: MutableState<List<InviteDto>>,
    private val membersState: MutableState<List<MemberDto>>,
    private val listErrState: MutableState<String?>,
) : () -> Unit {
    /**
     * Bound to one pending invite row; the captured invite is what gets revoked, whatever the list
     * holds when the click lands.
     */
    override operator fun invoke() {
        // Carries the list states so the impl can reload both lists after a successful revoke.
        membersSheetLambda2Impl(
            scope,
            actions,
            slug,
            dto,
            loadingListState,
            invitesState,
            membersState,
            listErrState,
        )
    }
}
