package pics.waypoint.companion.ui.browse.map

/**
 * **Trip Map** model: the trip's days and every geotagged photo across them.
 */
data class TripMap(
	val days: List<TripDay>,
	val allGeo: List<MapPhoto>,
)
