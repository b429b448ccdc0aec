/*
 * Serializable payload holding a required day key and an optional label that defaults to null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DayLabelRequest(
    val dayKey: String,
    val label: String? = null,
)
