package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** Either bound may be missing. */
@Serializable
data class DateRangeDto(
    val first: String? = null,
    val last: String? = null,
)
