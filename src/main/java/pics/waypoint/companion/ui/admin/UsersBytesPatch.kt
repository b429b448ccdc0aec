/*
 * Packs a byte value for one user into a parameterless suspend call that sends it through
 * actions.patch and returns the resulting user list.
 */
package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch

private class UsersBytesPatch(
    private val actions: AdminUserActions,
    private val user: AdminUserDto,
    private val bytes: Long,
) : suspend () -> List<AdminUserDto> {
    override suspend fun invoke(): List<AdminUserDto> = actions.patch(AdminUserPatch(user.id, bytes))
}
