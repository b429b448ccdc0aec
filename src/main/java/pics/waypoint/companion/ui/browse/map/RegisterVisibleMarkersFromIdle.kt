/*
 * Unwraps the current days, selected day key and info from their State holders and passes those
 * values, with the map objects, loader, registered set, semaphore and marker sizes, to
 * registerVisibleMarkers. The last argument is a lambda rather than a set, so the spider leg ids
 * are worked out each time registerVisibleMarkers calls it.
 */
package pics.waypoint.companion.ui.browse.map

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import coil3.ImageLoader
import kotlinx.coroutines.sync.Semaphore
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

internal suspend fun registerVisibleMarkersFromIdle(
    map: MapLibreMap,
    style: Style,
    mapView: MapView,
    imageLoader: ImageLoader,
    context: Context,
    registered: LinkedHashSet<String>,
    semaphore: Semaphore,
    markerPx: Int,
    ringPx: Float,
    currentDays: State<List<TripDay>>,
    currentSelectedDayKey: State<String?>,
    currentInfo: State<Map<String, Pair<String, Int>>>,
    spider: MutableState<SpiderData?>,
) {
    registerVisibleMarkers(
        map,
        style,
        mapView,
        imageLoader,
        context,
        currentDays.value,
        currentSelectedDayKey.value,
        currentInfo.value,
        registered,
        semaphore,
        markerPx,
        ringPx,
        // Photo ids currently shown as spider legs
        {
            // spider.value is read inside the lambda, so each call sees the spider at that moment.
            // With no spider the result is an empty set. Duplicate ids collapse, so legs with ids
            // a, a, b give {a, b}.
            val sd = spider.value
            sd?.legs?.mapTo(HashSet()) { it.photoId } ?: emptySet()
        },
    )
}
