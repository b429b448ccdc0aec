/*
 * Tap handler for a photo: in selection mode it adds or removes the photo's id in the selected
 * set, and otherwise it opens that photo for editing.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto

internal class ManageTabPhotoTap(
    private val photo: PhotoDto,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val editing: MutableState<PhotoDto?>,
) : () -> Unit {

    override fun invoke() {
        if (selectionMode.value) {
            selected.value = if (photo.id in selected.value) selected.value - photo.id else selected.value + photo.id
            // Deselecting the last photo also turns selection mode off.
            if (selected.value.isEmpty()) selectionMode.value = false
        } else {
            editing.value = photo
        }
    }
}
