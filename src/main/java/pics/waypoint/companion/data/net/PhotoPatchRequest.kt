/*
 * Serializable request carrying an optional description and hidden flag, both defaulting to null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PhotoPatchRequest(
    val description: String? = null,
    val hidden: Boolean? = null,
)
