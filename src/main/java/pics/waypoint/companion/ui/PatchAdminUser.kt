/*
 * Applies an AdminUserPatch through the repository and returns the user list it yields, throwing
 * any failure.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch
import pics.waypoint.companion.di.AppContainer

suspend fun patchAdminUser(container: AppContainer, patch: AdminUserPatch): List<AdminUserDto> =
    container.repository.patchAdminUser(patch).getOrThrow()
