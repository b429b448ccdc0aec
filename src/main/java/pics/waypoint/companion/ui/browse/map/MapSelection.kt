package pics.waypoint.companion.ui.browse.map

/** What the map has selected: nothing, or one photo of one day. */
sealed interface MapSelection {
    data object None : MapSelection
    data class Photo(val dayKey: String, val photoId: String) : MapSelection
}
