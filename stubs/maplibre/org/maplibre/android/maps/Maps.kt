// Stand-in for MapLibre's map view and map (org.maplibre.android.maps: MapView, MapLibreMap, Style,
// Projection, OnMapReadyCallback): the MapLibre native renderer cannot load on this host. It draws
// nothing; the style keeps its sources, layers and images by id, the camera moves to what it is
// told and then reports idle, a tap on the view reaches the click listeners, and a rendered-feature
// query finds the point features of the named layers whose positions fall in the box.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private var down: PointF? = null

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    // Nothing is rendered, so the lifecycle calls have nothing to start or stop.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val d = down ?: return true
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                if (abs(event.x - d.x) <= slop && abs(event.y - d.y) <= slop) map.click(PointF(event.x, event.y))
                down = null
            }
        }
        return true
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    private val idleListeners = ArrayList<OnCameraIdleListener>()
    private val clickListeners = ArrayList<OnMapClickListener>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    val projection = Projection(view) { cameraPosition }
    var style: Style? = null
        private set

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    /** The style loads at once from its JSON; the one it replaces stops being loaded. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style?.isFullyLoaded = false
        val s = Style(builder.json)
        style = s
        callback.onStyleLoaded(s)
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners.add(listener) }
    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners.remove(listener) }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners.remove(listener) }

    /** Moves at once (there is no animation to run), then the camera is idle. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.getCameraPosition(this) ?: return
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /** Point features of [layerIds] (topmost layer first) whose position falls inside [box]. */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        return s.layers.asReversed().filter { it.id in layerIds }.flatMap { layer ->
            val source = s.getSource(layer.sourceId) as? GeoJsonSource ?: return@flatMap emptyList()
            source.features.features().filter { f ->
                val p = f.geometry() as? Point ?: return@filter false
                val at = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                box.contains(at.x, at.y)
            }
        }
    }

    internal fun click(at: PointF) {
        val point = projection.fromScreenLocation(at)
        clickListeners.toList().firstOrNull { it.onMapClick(point) }
    }
}

/** Web-mercator projection of the camera onto the view (512 px tiles, scaled by density). */
class Projection internal constructor(private val view: MapView, private val camera: () -> CameraPosition) {
    internal val width get() = view.width
    internal val height get() = view.height
    private val tile get() = 512.0 * view.resources.displayMetrics.density

    internal fun world(latLng: LatLng, zoom: Double): Pair<Double, Double> {
        val size = tile * Math.pow(2.0, zoom)
        val lat = Math.toRadians(latLng.latitude.coerceIn(-85.05112878, 85.05112878))
        val x = (latLng.longitude + 180.0) / 360.0 * size
        val y = (1.0 - ln(tan(lat) + 1.0 / Math.cos(lat)) / PI) / 2.0 * size
        return x to y
    }

    internal fun unworld(x: Double, y: Double, zoom: Double): LatLng {
        val size = tile * Math.pow(2.0, zoom)
        val lng = x / size * 360.0 - 180.0
        val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y / size))) - PI / 2.0)
        return LatLng(lat, lng)
    }

    fun toScreenLocation(latLng: LatLng): PointF {
        val c = camera()
        val (cx, cy) = world(c.target ?: LatLng(0.0, 0.0), c.zoom)
        val (x, y) = world(latLng, c.zoom)
        return PointF((x - cx + width / 2.0).toFloat(), (y - cy + height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = camera()
        val (cx, cy) = world(c.target ?: LatLng(0.0, 0.0), c.zoom)
        return unworld(cx + point.x - width / 2.0, cy + point.y - height / 2.0, c.zoom)
    }
}

class Style internal constructor(val json: String) {
    internal val layers = ArrayList<Layer>()
    private val sources = LinkedHashMap<String, Source>()
    private val images = HashMap<String, Bitmap>()

    var isFullyLoaded = true
        internal set

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var json = ""

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    fun addSource(source: Source) {
        require(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    fun addLayer(layer: Layer) {
        require(layers.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layers.add(layer)
    }

    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun removeImage(name: String) { images.remove(name) }
    fun getImage(name: String): Bitmap? = images[name]
}
