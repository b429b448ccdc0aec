/*
 * Builds a suspend setter for the signups-open flag that returns the repository's AdminConfigDto
 * or throws.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.di.AppContainer

internal fun setSignupsOpenAction(container: AppContainer): suspend (Boolean) -> AdminConfigDto =
    { open -> container.repository.setSignupsOpen(open).getOrThrow() }
