/*
 * Holds an email, password and device name, encodable and decodable with kotlinx.serialization.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val deviceName: String,
)
