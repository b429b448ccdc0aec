package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pics.waypoint.companion.data.net.PhotoDto

/** Grid cell content for the "Manage" tab: the cell lambda of the
 *  LazyVerticalGrid's items(items = items). */
internal class ManageTabItemContent(
    private val items: List<PhotoDto>,
    private val selectedState: MutableState<Set<String>>,
    private val selectionModeState: MutableState<Boolean>,
    private val editingState: MutableState<PhotoDto?>,
) {
    /**
     * Reads the state values during composition, so a change to selection or selection mode
     * recomposes the cell.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items; an index past the end throws, so the grid has to be built
        // from this same list.
        val photo = items[index]
        // Selection is matched by photo id, so two entries sharing an id select and deselect
        // together.
        val isSelected = selectedState.value.contains(photo.id)
        val inSelection = selectionModeState.value
        ManageTile(
            photo = photo,
            selected = isSelected,
            inSelectionMode = inSelection,
            // Click handlers are kept across recompositions as long as the photo stays the same
            onClick = remember(photo) { ManageTabTileClick(photo, selectionModeState, selectedState, editingState) },
            onTap = remember(photo) { ManageTabTileTap(photo, selectionModeState, selectedState) },
        )
    }
}
