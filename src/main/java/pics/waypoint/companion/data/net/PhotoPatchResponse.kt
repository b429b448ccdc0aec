/*
 * Holds a serializable success flag and an optional photo.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so an empty object decodes as ok false with no photo.
 */
@Serializable
data class PhotoPatchResponse(
    val ok: Boolean = false,
    val photo: PhotoDto? = null,
)
