package pics.waypoint.companion.ui.browse.map

import pics.waypoint.companion.data.net.PhotoDto

/** A photo that has a position, so it has a marker on the map. */
data class MapPhoto(val id: String, val lat: Double, val lng: Double, val dto: PhotoDto)
