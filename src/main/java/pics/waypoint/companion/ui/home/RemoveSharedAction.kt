package pics.waypoint.companion.ui.home

import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.SavedShareDto

/**
 * Only marks the share in removeShared; the removal itself is left to whoever observes that state.
 */
internal class RemoveSharedAction(
    private val s: SavedShareDto,
    private val removeShared: MutableState<SavedShareDto?>,
) : () -> Unit {
    override fun invoke() { removeShared.value = s }
}
