/*
 * Binds one user into a parameterless suspend call that deletes them by id and returns the list
 * actions gives back.
 */
package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminUserDto

private class UsersDeleteUser(
    private val actions: AdminUserActions,
    private val user: AdminUserDto,
) : suspend () -> List<AdminUserDto> {
    override suspend fun invoke(): List<AdminUserDto> = actions.delete(user.id)
}
