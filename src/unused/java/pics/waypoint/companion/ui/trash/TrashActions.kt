package pics.waypoint.companion.ui.trash

import pics.waypoint.companion.data.net.TrashedTripDto

/**
 * Suspend callbacks for listing, restoring and purging trashed trips,
 * bundled into one value.
 */
class TrashActions(
    val list: suspend () -> List<TrashedTripDto>,
    val restore: suspend (String) -> Unit,
    val purge: suspend (String) -> Unit,
)
