package pics.waypoint.companion.ui.browse.map

import android.graphics.Bitmap

/**
 * Only the ring colour in info.second is drawn onto the marker; info.first is not used here.
 */
internal suspend fun markerBitmapTask(
    thumbnail: Bitmap, markerPx: Int, ringPx: Float, info: Pair<String, Int>,
): Bitmap = MarkerBitmapFactory.render(thumbnail, markerPx, ringPx, info.second)
