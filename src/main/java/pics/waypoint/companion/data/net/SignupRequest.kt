package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Wire DTOs for signup.
 */
@Serializable
data class SignupRequest(
    val email: String,
    val password: String,
    val displayName: String? = null,
    val turnstileToken: String? = null,
    val tosAccepted: Boolean = false,
)
