/*
 * Serializable payload whose only field is one email string.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RequestResetRequest(val email: String)
