/*
 * Reads the info state's current value once and passes it, with only the spider's legs and the
 * other arguments unchanged, to ensureSpiderLegImages, suspending until that call returns.
 */
package pics.waypoint.companion.ui.browse.map

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.State
import coil3.ImageLoader
import kotlinx.coroutines.sync.Semaphore
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal suspend fun ensureSpiderImagesFromIdle(
    style: Style,
    source: GeoJsonSource,
    featureCollection: FeatureCollection,
    spider: SpiderData,
    spiderBitmaps: HashMap<String, Bitmap>,
    imageLoader: ImageLoader,
    context: Context,
    semaphore: Semaphore,
    markerPx: Int,
    ringPx: Float,
    currentInfo: State<Map<String, Pair<String, Int>>>,
) {
    // The value is read when this function runs, not when the caller captured the State, so the
    // latest map is used.
    val info = currentInfo.value
    ensureSpiderLegImages(
        style,
        source,
        featureCollection,
        spider.legs,
        spiderBitmaps,
        imageLoader,
        context,
        info,
        semaphore,
        markerPx,
        ringPx,
    )
}
