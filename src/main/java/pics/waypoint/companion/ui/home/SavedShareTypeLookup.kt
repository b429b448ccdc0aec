package pics.waypoint.companion.ui.home

import pics.waypoint.companion.data.net.SavedShareDto

/**
 * Maps a list index to that share's content type; the type may be null.
 */
class SavedShareTypeLookup(
    private val contentType: (SavedShareDto) -> Any?,
    private val items: List<SavedShareDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
