package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so omitted keys decode; missing ok reads false.
 */
@Serializable
data class CreateInviteResponse(
    val ok: Boolean = false,
    /** Invite link to share. */
    val link: String = "",
    /** True if the invite was sent by email. */
    val emailed: Boolean = false,
    /** The created invite, if the server returned it. */
    val invite: InviteDto? = null,
)
