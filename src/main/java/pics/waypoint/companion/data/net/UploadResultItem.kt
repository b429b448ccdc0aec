/*
 * Serializable name, success flag and optional reason; defaults let absent keys decode.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class UploadResultItem(
    val name: String = "",
    val ok: Boolean = false,
    val reason: String? = null,
)
