package pics.waypoint.companion.ui.browse.map

/**
 * One spider leg's identity: which leaf dot it points to (by [photoId] within [dayKey]) and its day
 * color.
 */
internal data class SpiderLeg(val photoId: String, val dayKey: String, val colorHex: String)
