package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Login result; token and user must be present, or decoding fails.
 */
@Serializable
data class LoginResponse(
    val token: String,
    val user: UserDto,
    // Optional in the payload; defaults to false when the field is absent.
    val mustChangePassword: Boolean = false,
)
