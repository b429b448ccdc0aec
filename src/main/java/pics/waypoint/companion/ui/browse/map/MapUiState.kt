package pics.waypoint.companion.ui.browse.map

import pics.waypoint.companion.data.net.PresenceMemberDto

data class MapUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val days: List<TripDay> = emptyList(),
    /** Every photo in the trip that has GPS. */
    val allGeo: List<MapPhoto> = emptyList(),
    val selection: MapSelection = MapSelection.None,
    val sheet: SheetAnchor = SheetAnchor.Peek,
    /** Set when a camera move is needed. */
    val cameraCommand: CameraCommand? = null,
    /** Live companion positions for the trip. */
    val presence: List<PresenceMemberDto> = emptyList(),
) {
    /**
     * Null unless the selection is a photo and a day with its day key exists in days.
     */
    val selectedDay: TripDay?
        get() = (selection as? MapSelection.Photo)?.let { ph ->
            days.firstOrNull { it.dayKey == ph.dayKey }
        }
    /**
     * Looked up only among the selected day's geo photos, so an id absent from that day yields
     * null.
     */
    val selectedPhoto: MapPhoto?
        get() = (selection as? MapSelection.Photo)?.let { ph ->
            selectedDay?.geo?.firstOrNull { it.id == ph.photoId }
        }
}
