/*
 * Holds serializable trip totals, each defaulting to zero when absent from input.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class TripStatsDto(
    val days: Int = 0,
    val places: Int = 0,
    val countries: Int = 0,
    val distanceKm: Int = 0,
)
