package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.db.UploadDao
import pics.waypoint.companion.di.AppContainer

// Composable content that forwards the captured tab state to UploadTabContent.
class UploadTabLambda18(
    private val items: List<PickItem>,
    private val scope: CoroutineScope,
    private val uploads: UploadDao,
    private val slug: String,
    private val container: AppContainer,
    private val captionConfirm: MutableState<*>,
    private val selected: SnapshotStateList<Long>,
    private val batch: MutableState<*>,
    private val phase: MutableState<*>
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changed mask come from the caller and are passed through unchanged so
     * UploadTabContent takes part in the same composition.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // batch, phase and captionConfirm are all MutableState<*>, so reordering them compiles
        // silently; keep this order aligned with UploadTabContent's parameters.
        UploadTabContent(items, scope, uploads, slug, container, captionConfirm, selected, batch, phase, composer, changed)
    }
}
