/*
 * Signup availability reply; a body without signupsOpen decodes it as false.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SignupStatusResponse(
    val signupsOpen: Boolean = false,
)
