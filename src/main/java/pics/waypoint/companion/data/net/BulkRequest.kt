/*
 * Serializable payload that names one action to apply to a list of ids.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BulkRequest(
    val action: String,
    val ids: List<String>,
)
