package pics.waypoint.companion.ui.home

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.VacationDto

/**
 * Only admins can open the cover picker; for other roles tapping does nothing.
 */
private class CoverPickerAction(private val v: VacationDto, private val coverPickerFor: MutableState<VacationDto?>) : () -> Unit { override fun invoke() { if (v.role == "admin") coverPickerFor.value = v } }
