/*
 * Builds a suspend search that takes the query string and unwraps the repository's Result or
 * throws.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.data.net.SearchResponse
import pics.waypoint.companion.di.AppContainer

internal fun searchAction(container: AppContainer): suspend (String) -> SearchResponse =
    { q -> container.repository.search(q).getOrThrow() }
