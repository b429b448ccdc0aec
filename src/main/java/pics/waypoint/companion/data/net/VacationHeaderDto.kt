/*
 * Carries one vacation's summary as decoded by kotlinx.serialization.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Only id, slug and name are required; any other key may be absent and then takes its default.
 */
@Serializable
data class VacationHeaderDto(
    val id: String,
    val slug: String,
    val name: String,
    val visibility: String = "private",
    val role: String = "viewer",
    val photoCount: Int = 0,
    val geotaggedCount: Int = 0,
    val hiddenCount: Int = 0,
    val dateRange: DateRangeDto? = null,
    val stats: TripStatsDto? = null,
    val updatedAt: String? = null,
)
