/*
 * Long-press handler that turns on selection mode and adds the pressed photo's id to the selected
 * set; a photo that is already selected leaves the set unchanged.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto

internal class ManageTabPhotoLongPress(
    private val photo: PhotoDto,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        selectionMode.value = true
        selected.value += photo.id
    }
}
