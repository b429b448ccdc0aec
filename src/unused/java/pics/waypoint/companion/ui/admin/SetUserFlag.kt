package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch

/** Flags a user. */
internal suspend fun setUserFlag(actions: AdminUserActions, user: AdminUserDto): List<AdminUserDto> =
  actions.patch(AdminUserPatch(id = user.id, flagged = true))
