/*
 * Serializable response holding a single ok flag, which defaults to false when the field is
 * absent.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOkResponse(
    val ok: Boolean = false,
)
