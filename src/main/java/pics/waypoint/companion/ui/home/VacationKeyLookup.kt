package pics.waypoint.companion.ui.home

import pics.waypoint.companion.data.net.VacationDto

/**
 * Maps a list index to that vacation's key; an index outside items throws.
 */
class VacationKeyLookup(
    private val key: (VacationDto) -> Any,
    private val items: List<VacationDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
