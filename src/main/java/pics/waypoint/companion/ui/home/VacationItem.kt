package pics.waypoint.companion.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.VacationDto

/**
 * Renders the vacation at the given index as a TripCard with its open, cover and share actions.
 */
class VacationItem(
    private val items: List<VacationDto>,
    private val onBrowse: (String) -> Unit,
    private val coverPickerFor: MutableState<VacationDto?>,
    private val shareFor: MutableState<VacationDto?>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index]
        TripCard(
            vacation = v,
            onOpen = BrowseVacationAction(onBrowse, v),
            onSetCover = CoverPickerAction(v, coverPickerFor),
            // Only admins and uploaders get a share action.
            onShare = if (v.role == "admin" || v.role == "uploader") ShareVacationAction(v, shareFor) else null,
        )
    }
}
