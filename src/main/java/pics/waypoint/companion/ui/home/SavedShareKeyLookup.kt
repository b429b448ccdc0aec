package pics.waypoint.companion.ui.home

import pics.waypoint.companion.data.net.SavedShareDto

/**
 * Maps a list index to that share's key; an index outside items throws.
 */
class SavedShareKeyLookup(
    private val key: (SavedShareDto) -> Any,
    private val items: List<SavedShareDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
