/*
 * Turns the map's camera-idle callback into a call to mapCanvasOnCameraIdle. The listener holds
 * every argument that call needs, fixed at construction, and passes all seventeen unchanged each
 * time the camera comes to rest. State parameters are passed as State objects rather than their
 * values, so the called function can read whatever they hold at idle time. The bitmap map and
 * registered set are the same mutable instances the constructor received.
 */
package pics.waypoint.companion.ui.browse.map

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

/**
 * All properties are public vals, and the listener keeps no state of its own beyond them.
 */
internal class MapCanvasCameraIdleListener(
    val style: Style,
    val scope: CoroutineScope,
    val spiderSource: State<GeoJsonSource?>,
    val spiderFeatures: State<FeatureCollection?>,
    val spiderBitmaps: HashMap<String, Bitmap>,
    val imageLoader: ImageLoader,
    val context: Context,
    val semaphore: Semaphore,
    val markerPx: Int,
    val ringPx: Float,
    val currentInfo: State<Map<String, Pair<String, Int>>>,
    val map: MapLibreMap,
    val mapView: MapView,
    val registered: LinkedHashSet<String>,
    val currentDays: State<List<TripDay>>,
    val currentSelectedDayKey: State<String?>,
    val spider: MutableState<SpiderData?>,
) : MapLibreMap.OnCameraIdleListener {

    override fun onCameraIdle() {
        mapCanvasOnCameraIdle(
            style,
            scope,
            spiderSource,
            spiderFeatures,
            spiderBitmaps,
            imageLoader,
            context,
            semaphore,
            markerPx,
            ringPx,
            currentInfo,
            map,
            mapView,
            registered,
            currentDays,
            currentSelectedDayKey,
            spider
        )
    }
}
