/*
 * Builds a suspend loader for the admin config and rethrows the exception of any failed Result.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.di.AppContainer

internal fun adminConfigLoader(container: AppContainer): suspend () -> AdminConfigDto =
    { container.repository.adminConfig().getOrThrow() }
