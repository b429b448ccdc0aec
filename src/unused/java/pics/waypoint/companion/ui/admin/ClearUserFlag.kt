/*
 * Patches the user's id with flagged false and returns the user list the call yields.
 */
package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch

internal suspend fun clearUserFlag(actions: AdminUserActions, user: AdminUserDto): List<AdminUserDto> =
  actions.patch(AdminUserPatch(id = user.id, flagged = false))
