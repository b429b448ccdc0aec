package pics.waypoint.companion.ui

import pics.waypoint.companion.di.AppContainer

/** Whether the server currently has signups open. */
suspend fun signupStatus(container: AppContainer): Boolean =
    container.repository.signupStatus().getOrThrow().signupsOpen
