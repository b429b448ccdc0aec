/*
 * Holds a decoded user plus optional storage details, which default to null when the field is
 * missing.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserDto,
    val storage: StorageDto? = null,
)
