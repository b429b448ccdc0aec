package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * One app session seen by the server: who, on which device and app build, and when last seen.
 */
@Serializable
data class OnlineSessionDto(
    val id: String,
    val email: String,
    val isSuperAdmin: Boolean = false,
    val online: Boolean = false,
    val deviceMake: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val lastSeenAt: String? = null,
)
