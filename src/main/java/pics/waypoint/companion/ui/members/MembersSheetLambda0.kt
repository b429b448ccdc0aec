package pics.waypoint.companion.ui.members

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.CreateInviteResponse
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto

// Extracted from MembersSheet's content lambda
// `ColumnScope.(Int) -> Unit`.
internal class MembersSheetLambda0(
    private val slug: String,
    private val scope: CoroutineScope,
    private val actions: MemberActions,
    private val role: String,
    private val emailState: MutableState<String>,
    private val roleState: MutableState<String>,
    private val creatingState: MutableState<Boolean>,
    private val createdState: MutableState<CreateInviteResponse?>,
    private val loadingListState: MutableState<Boolean>,
    private val invitesState: MutableState<List<InviteDto>>,
    private val membersState: MutableState<List<MemberDto>>,
    private val listErrState: MutableState<String?>,
    private val createErrState: MutableState<String?>,
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * Compose calls this with the column receiver, the current composer and the changed-bits mask;
     * all three are passed straight through so recomposition and skipping work as they would for
     * the inline lambda.
     */
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Each field is a captured value from the sheet; the impl must take them in this exact
        // order, since the parameters share types and a swap would still compile.
        membersSheetLambda0Impl(
            slug,
            scope,
            actions,
            role,
            emailState,
            roleState,
            creatingState,
            createdState,
            loadingListState,
            invitesState,
            membersState,
            listErrState,
            createErrState,
            columnScope,
            composer,
            changed,
        )
    }
}
