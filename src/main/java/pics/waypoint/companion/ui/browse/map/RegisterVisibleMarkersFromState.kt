/*
 * Has the same body as registerVisibleMarkersFromIdle. The days, selected key and info are
 * snapshotted from State when the call starts. The spider's leg photo ids are supplied lazily
 * through a lambda that registerVisibleMarkers may call.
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

internal suspend fun registerVisibleMarkersFromState(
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
            // Reading the MutableState here picks up any spider change made between calls. A null
            // spider yields an empty set, and a HashSet drops repeated photo ids: ids x, y, y give
            // {x, y}.
            val sd = spider.value
            sd?.legs?.mapTo(HashSet()) { it.photoId } ?: emptySet()
        },
    )
}
