/*
 * Holds a user record decoded from JSON, with absent flags defaulting to false.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val isSuperAdmin: Boolean = false,
    val mustChangePassword: Boolean = false,
)
