package pics.waypoint.companion.ui.home

import pics.waypoint.companion.data.net.VacationDto

/**
 * Maps a list index to that vacation's content type; the type may be null.
 */
class VacationTypeLookup(
    private val contentType: (VacationDto) -> Any?,
    private val items: List<VacationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
