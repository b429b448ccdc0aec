package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch

/** The user-admin callbacks. */
class AdminUserActions(
    val config: suspend () -> AdminConfigDto,
    val setSignupsOpen: suspend (Boolean) -> AdminConfigDto,
    val list: suspend () -> List<AdminUserDto>,
    val patch: suspend (AdminUserPatch) -> List<AdminUserDto>,
    val delete: suspend (userId: String) -> List<AdminUserDto>,
    val selfId: suspend () -> String,
)
