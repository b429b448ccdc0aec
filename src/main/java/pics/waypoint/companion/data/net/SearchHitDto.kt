/*
 * Holds one photo search hit decoded by kotlinx.serialization; photoId, tripSlug and thumb are
 * required keys.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input; for example, width and height then read
 * as 0.
 */
@Serializable
data class SearchHitDto(
    val photoId: String, val tripSlug: String, val tripName: String = "",
    val caption: String? = null, val place: String? = null, val takenAt: String? = null,
    val uploader: String? = null, val matchedBy: String = "words",
    val width: Int = 0, val height: Int = 0, val thumb: String,
)
