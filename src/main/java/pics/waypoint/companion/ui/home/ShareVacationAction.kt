package pics.waypoint.companion.ui.home

import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.VacationDto

/**
 * Only records which vacation to share; whatever observes shareFor does the actual sharing, so
 * invoking twice just rewrites the same value.
 */
internal class ShareVacationAction(
    private val v: VacationDto,
    private val shareFor: MutableState<VacationDto?>,
) : () -> Unit {
    override fun invoke() { shareFor.value = v }
}
