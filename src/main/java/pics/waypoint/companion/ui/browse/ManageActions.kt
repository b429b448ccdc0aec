package pics.waypoint.companion.ui.browse

import pics.waypoint.companion.data.net.DeleteVacationResponse
import pics.waypoint.companion.data.net.PhotosResponse

/** Curation actions the browse surfaces can call: loading a trip's photos,
 *  bulk operations on a set of photos, patching a single photo and deleting
 *  a trip. */
class ManageActions(
    val loadPhotos: suspend (tripId: String, ownOnly: Boolean) -> PhotosResponse,
    val bulk: suspend (tripId: String, op: String, ids: List<String>) -> Unit,
    val patch: suspend (tripId: String, photoId: String, caption: String?, hidden: Boolean?) -> Unit,
    val deleteTrip: suspend (tripId: String) -> DeleteVacationResponse,
)
