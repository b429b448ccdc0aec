package pics.waypoint.companion.ui.browse

import android.net.Uri

/** A local image with its id, uri, display name and date added (seconds). */
data class PickItem(val id: Long, val uri: Uri, val name: String, val dateAddedSec: Long)
