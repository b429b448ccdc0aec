package pics.waypoint.companion.ui.members

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

// Extracted from MembersSheet's content lambda
// as a `() -> Unit` acting on a member row.
internal class MembersSheetLambda1(
    private val scope: CoroutineScope,
    private val actions: MemberActions,
    private val slug: String,
    private val dto: MemberDto,
    private val loadingListState: MutableState<Boolean>,
    private val invitesState: MutableState<List<InviteDto>>,
    private val membersState: MutableState<List<MemberDto>>,
    private val listErrState: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs on a member row's click; the work itself is in the impl so this object only carries the
     * row's captured member and the shared list states.
     */
    override operator fun invoke() {
        // Passes the list states along so the impl can reload members and invites or set the list
        // error after acting on this member.
        membersSheetLambda1Impl(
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
