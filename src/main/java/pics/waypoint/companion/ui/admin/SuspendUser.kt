package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch

/** Sets the user's status to suspended. */
internal suspend fun suspendUser(actions: AdminUserActions, user: AdminUserDto): List<AdminUserDto> =
  actions.patch(AdminUserPatch(userId = user.id, status = "suspended"))
