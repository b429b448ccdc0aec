package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.db.UploadDao
import pics.waypoint.companion.di.AppContainer

// Click handler that forwards the captured tab state to onUploadAction.
class UploadTabLambda16(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val selected: SnapshotStateList<Long>,
    private val container: AppContainer,
    private val captionConfirm: MutableState<*>,
    private val uploads: UploadDao,
    private val slug: String,
    private val batch: MutableState<*>,
    private val phase: MutableState<*>
) : Function0<Any?> {
    /**
     * Each click calls onUploadAction with the same captured objects, so it sees current values of
     * the states rather than copies taken when this handler was built.
     */
    override fun invoke(): Any? {
        // The argument order here must match onUploadAction's parameter list exactly; several
        // parameters share the MutableState<*> type, so a swap still compiles.
        return onUploadAction(scope, state, selected, container, captionConfirm, uploads, slug, batch, phase)
    }
}
