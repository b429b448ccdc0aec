/*
 * Signup reply; the defaults let a body lacking ok or status still decode.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SignupResponse(
    val ok: Boolean = false,
    val status: String? = null,
)
