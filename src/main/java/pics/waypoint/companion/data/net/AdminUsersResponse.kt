/*
 * Carries the admin user list and a success flag from a server reply.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * If a field is absent, it decodes as not ok or with no users.
 */
@Serializable
data class AdminUsersResponse(
    val ok: Boolean = false,
    val users: List<AdminUserDto> = emptyList(),
)
