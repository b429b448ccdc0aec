package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Only id and email must be present; other absent fields decode to their defaults.
 */
@Serializable
data class InviteDto(
    val id: String,
    val email: String,
    val role: String = "uploader",
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val acceptedAt: String? = null,
    val revokedAt: String? = null,
    /** Invite status; falls back to `pending` when the field is absent. */
    val status: String = "pending"
)
