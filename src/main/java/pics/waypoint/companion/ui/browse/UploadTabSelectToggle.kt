package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.snapshots.SnapshotStateList

// Toggles the tile's item in or out of the selection.
class UploadTabSelectToggle(
    private val isSel: Boolean,
    private val selected: SnapshotStateList<Long>,
    private val item: PickItem
) : Function0<Unit> {
    override fun invoke() {
        // isSel was captured when the tile was composed, so a stale value re-adds or removes
        // against the old state.
        if (isSel) selected.remove(item.id) else selected.add(item.id)
    }
}
