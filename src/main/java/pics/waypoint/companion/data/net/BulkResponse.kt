/*
 * Serializable result of a bulk action, where any absent field decodes to false, an empty string
 * or zero.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BulkResponse(
    val ok: Boolean = false,
    val action: String = "",
    val changed: Int = 0,
)
