/*
 * Serializable reply of three flags; any key missing from the JSON decodes as false through its
 * default.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PresenceReportResponse(
    val ok: Boolean = false,
    val throttled: Boolean = false,
    val cleared: Boolean = false,
)
