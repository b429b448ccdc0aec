/*
 * Deserializable response carrying session entries, a window length in seconds and an optional
 * timestamp; absent fields decode to their defaults.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OnlineResponse(
    val sessions: List<OnlineSessionDto> = emptyList(),
    val windowSeconds: Int = 150,
    val now: String? = null
)
