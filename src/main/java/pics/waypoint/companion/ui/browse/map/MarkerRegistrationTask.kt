/*
 * Loads one photo thumbnail, renders it into a ringed marker bitmap on the Default dispatcher,
 * then switches to Main to add it to the map style. A caller can launch many of these at once,
 * since all of them share the semaphore and the set of registered ids.
 */
package pics.waypoint.companion.ui.browse.map

import android.content.Context
import coil3.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.maplibre.android.maps.Style
import org.maplibre.geojson.FeatureCollection

internal suspend fun markerRegistrationTask(
    sem: Semaphore, regPhotoIcons: LinkedHashSet<String>, id: String, loader: ImageLoader,
    ctx: Context, info: Pair<String, Int>, markerPx: Int, ringPx: Float,
    s: Style, photoFc: FeatureCollection, protected: () -> Set<String>,
) {
    // Bound concurrent marker decodes and renders; ids already registered are skipped.
    sem.withPermit {
        if (id in regPhotoIcons) return@withPermit
        // When no thumbnail comes back, the marker is skipped and its id is not recorded, so a
        // later call can try again.
        val thumbnail = loadMarkerBitmap(loader, ctx, info.first, markerPx) ?: return@withPermit
        val m = withContext(Dispatchers.Default) { markerBitmapTask(thumbnail, markerPx, ringPx, info) }
        // Adding the image to the style and to the shared id set happens on Main.
        withContext(Dispatchers.Main) { photoImageRegistration(s, id, m, regPhotoIcons, photoFc, protected) }
    }
}
