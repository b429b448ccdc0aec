package pics.waypoint.companion.ui.trash

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.TrashedTripDto

/** Scaffold content of the trash screen, rendered with the scaffold's padding. */
class TrashScreenContentLambda(
    private val scope: CoroutineScope,
    private val actions: TrashActions,
    private val loading: MutableState<Boolean>,
    private val trips: MutableState<List<TrashedTripDto>>,
    private val error: MutableState<String?>,
    private val busyId: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val confirmPurge: MutableState<TrashedTripDto?>,
) : (PaddingValues, Composer?, Int) -> Unit {
    /**
     * The scaffold's content padding, the current composer and the changed-flags
     * bitmask. All three are forwarded untouched to trashScreenRender along with the captured
     * state holders, so rendering reads their current values.
     */
    override fun invoke(paddingValues: PaddingValues, composer: Composer?, changed: Int): Unit = trashScreenRender(scope=this.scope, actions=this.actions, loading=this.loading, trips=this.trips, error=this.error, busyId=this.busyId, snackbarHostState=this.snackbarHostState, confirmPurge=this.confirmPurge, paddingValues=paddingValues, composer=composer, changed=changed)
}
