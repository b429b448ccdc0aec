/*
 * Serializable invite request with a required email and a role that defaults to uploader.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteRequest(
    val email: String,
    val role: String = "uploader",
)
