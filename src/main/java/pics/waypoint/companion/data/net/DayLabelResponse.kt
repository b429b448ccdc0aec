/*
 * Holds a reply with a success flag and a string-keyed map of day labels; missing fields fall back
 * to false and empty.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DayLabelResponse(
    val ok: Boolean = false,
    val dayLabels: Map<String, String> = emptyMap(),
)
