package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

// Grid cell: a selectable tile, disabled while an upload is running.
class UploadTabItemContent(
    private val items: List<PickItem>,
    private val selected: SnapshotStateList<Long>,
    private val phase: MutableState<UploadPhase>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        val item = items.get(index)
        val isSel = selected.contains(item.id)
        // Reading phase.value here makes every tile recompose when the phase changes.
        val locked = phase.value is UploadPhase.Running
        // Keyed on isSel and item so the toggle is rebuilt whenever selection flips, keeping its
        // captured isSel current.
        val toggle = remember(isSel, item) { UploadTabSelectToggle(isSel, selected, item) }
        // Tiles stay visible during an upload but cannot be toggled; enabled is false only in the
        // Running phase.
        PickTile(item, isSel, !locked, toggle, composer, 0)
    }
}
