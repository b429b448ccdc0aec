/*
 * Reply to accepting an invite; absent JSON fields take defaults, with role falling back to
 * viewer.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AcceptInviteResponse(
    val ok: Boolean = false,
    val slug: String = "",
    val name: String = "",
    val role: String = "viewer",
)
