package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

// Partial update of a user from the admin view; only non-null fields are sent.
@Serializable
data class AdminUserPatch(
    val userId: String,
    val quotaBytes: Long? = null,
    val status: String? = null,
    val isSuperAdmin: Boolean? = null,
    val displayName: String? = null,
)
