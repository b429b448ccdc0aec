package pics.waypoint.companion.ui.browse.map

import pics.waypoint.companion.data.net.PhotoDto

/**
 * One day of the map timeline: its photos, the geotagged subset shown on the
 * map, and the photo used as the day's cover.
 */
data class TripDay(
	val dayKey: String,
	val ordinal: Int,
	val label: String,
	val locationLabel: String,
	val undated: Boolean,
	val colorArgb: Int,
	val photos: List<PhotoDto>,
	val geo: List<MapPhoto>,
	val cover: PhotoDto,
)
