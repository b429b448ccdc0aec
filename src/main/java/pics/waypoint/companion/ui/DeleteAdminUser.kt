/*
 * Deletes a user via the repository, returning its user list or throwing the Result's failure.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.di.AppContainer

suspend fun deleteAdminUser(container: AppContainer, userId: String): List<AdminUserDto> =
    container.repository.deleteAdminUser(userId).getOrThrow()
