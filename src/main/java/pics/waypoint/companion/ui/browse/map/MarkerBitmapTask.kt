package pics.waypoint.companion.ui.browse.map

import android.graphics.Bitmap

/**
 * Only the count in info.second is drawn onto the marker; info.first is not used here.
 */
internal suspend fun markerBitmapTask(
    th: Bitmap, mSize: Int, ring: Float, info: Pair<String, Int>,
): Bitmap = MarkerBitmapFactory.render(th, mSize, ring, info.second)
