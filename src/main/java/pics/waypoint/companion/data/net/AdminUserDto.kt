/*
 * Holds one user record for kotlinx.serialization; when a key is missing from decoded input, the
 * field takes the default declared here.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * The quotaBytes default is 1024 * 1024 * 1024 = 1,073,741,824 bytes, and quotaIsDefault defaults
 * to true.
 */
@Serializable
data class AdminUserDto(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val status: String = "active",
    val isSuperAdmin: Boolean = false,
    val emailVerified: Boolean = false,
    val quotaBytes: Long = 1024L * 1024 * 1024,
    val quotaIsDefault: Boolean = true,
    val usedBytes: Long = 0,
    val vacationCount: Int = 0,
    val lastSeenAt: String? = null,
    val createdAt: String? = null,
)
