/*
 * Serializable request body with optional latitude, longitude, accuracy and clear flag, each null
 * by default.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PresenceReportRequest(
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Double? = null,
    val clear: Boolean? = null,
)
