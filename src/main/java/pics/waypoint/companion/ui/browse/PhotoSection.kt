package pics.waypoint.companion.ui.browse

import pics.waypoint.companion.data.net.PhotoDto

/** Photos grouped under one month key, with the month's display label. */
data class PhotoSection(val monthKey: String, val label: String, val photos: List<PhotoDto>)
