package pics.waypoint.companion.ui.share

import pics.waypoint.companion.data.net.CreateShareResponse
import pics.waypoint.companion.data.net.ShareDto

/**
 * UI-level adapter for the share feature: the suspend operations
 * used to list, create, decide on and revoke shares.
 */
class ShareActions(
    val list: suspend (token: String) -> List<ShareDto>,
    val create: suspend (
        token: String,
        workspaceId: String,
        projectId: String,
        scope: String,
        scopeId: String,
        inviteeEmail: String,
    ) -> CreateShareResponse,
    val decide: suspend (token: String, offerId: String, accept: Boolean) -> Unit,
    val revoke: suspend (token: String, offerId: String) -> Unit,
)
