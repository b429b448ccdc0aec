/*
 * Builds a suspend loader for the admin user list, so failures reach callers as thrown exceptions.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.di.AppContainer

internal fun adminUsersLoader(container: AppContainer): suspend () -> List<AdminUserDto> =
    { container.repository.adminUsers().getOrThrow() }
