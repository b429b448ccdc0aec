/*
 * Shows a MapLibre map inside Compose and keeps its sources in step with the trip data, the
 * selection, the presence list and camera commands. The map arrives asynchronously, and then a
 * style is loaded from assets with four GeoJSON sources and layers. The photo, spider, presence
 * and camera effects all wait until `style` is non-null and then only push new GeoJSON into those
 * sources. Marker images are registered lazily for photos on screen, and spider leaves get their
 * own ringed bitmaps. A shared four-permit semaphore caps how many image loads run at once. One
 * tap listener decides between selecting a photo, opening a spider over overlapping markers, and
 * clearing the selection.
 */
package pics.waypoint.companion.ui.browse.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.ImageLoader
import coil3.imageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import pics.waypoint.companion.data.net.PresenceMemberDto

/**
 * The native map: the trip's photos as markers ringed in their day's colour, companions' live
 * positions, camera moves on command, and taps (a marker selects its photo, markers too close to
 * tell apart spread out on spider legs, empty map clears the selection).
 */
@Composable
fun MapCanvas(
    styleAsset: String,
    days: List<TripDay>,
    selection: MapSelection,
    sheet: SheetAnchor,
    cameraCommand: CameraCommand?,
    onCameraCommandConsumed: () -> Unit,
    onMarkerTap: (dayKey: String, photoId: String) -> Unit,
    onBackgroundTap: () -> Unit,
    modifier: Modifier = Modifier,
    dayPresence: List<PresenceMemberDto> = emptyList(),
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Marker side in pixels, for example 132 px at density 3. It sizes the marker bitmaps, the
    // square tap box and the spider radius.
    val markerPx = with(density) { 44.dp.roundToPx() }
    // Width of the day-coloured ring in pixels, passed to the bitmap builders together with the
    // marker size.
    val ringPx = with(density) { 3.dp.toPx() }
    val imageLoader = remember(context) { context.imageLoader }
    // MapLibre has to be initialised before a MapView is constructed. Remembering the view keeps
    // the same native map across recompositions.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context)
    }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }
    // Insertion-ordered set of the photo ids handed to the marker registration helpers. It is
    // cleared whenever a new style is set.
    val registered = remember { LinkedHashSet<String>() }
    // Ringed spider-leg bitmaps by photo id. A leg opened again under the same style reuses its
    // bitmap instead of loading it again.
    val spiderBitmaps = remember { HashMap<String, Bitmap>() }
    // One shared limit of four concurrent image loads for both visible-marker registration and
    // spider legs.
    val semaphore = remember { Semaphore(4) }
    // The open spider, or null. The map-data and camera effects and the tap listener all reset it
    // to null.
    val spider = remember { mutableStateOf<SpiderData?>(null) }
    // The last leaves written to the spider source, kept so that camera-idle handling can push
    // them again once their images exist.
    val spiderFc = remember { mutableStateOf<FeatureCollection?>(null) }
    // Re-reads the spider source whenever `style` changes, and yields null before a style exists
    // or when the source is absent.
    val spiderSource = remember { derivedStateOf { style?.getSource("wp-spider") as? GeoJsonSource } }
    // Photo id -> (thumbnail URL, ring colour of its day).
    val info = remember(days) { days.flatMap { d -> d.geo.map { it.id to (it.dto.thumb to d.colorArgb) } }.toMap() }
    // These holders let long-lived listeners and launched coroutines read the latest days, info,
    // selected day and callbacks without restarting the effects that captured them.
    val currentInfo = rememberUpdatedState(info)
    val currentDays = rememberUpdatedState(days)
    val currentSelectedDayKey = rememberUpdatedState((selection as? MapSelection.Photo)?.dayKey)
    val tap by rememberUpdatedState(onMarkerTap)
    val backgroundTap by rememberUpdatedState(onBackgroundTap)

    // Forwards lifecycle events to the MapView. ON_DESTROY falls into `else` because `onDestroy`
    // is called by the cleanup when this effect leaves composition.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewLifecycleCleanup(lifecycleOwner, observer, mapView)
    }

    // Setting `map` is what starts the style effect below.
    LaunchedEffect(mapView) { mapView.getMapAsync { map = it } }

    LaunchedEffect(map, styleAsset) {
        val m = map ?: return@LaunchedEffect
        // The style JSON is read from assets on the IO dispatcher, so the main thread never does
        // file work.
        val json = withContext(Dispatchers.IO) { context.assets.open(styleAsset).bufferedReader().use { it.readText() } }
        // A new style starts without the previous one's images.
        registered.clear()
        spiderBitmaps.clear()
        // Layers added later draw above earlier ones: photo markers at the bottom, then spider
        // legs, spider leaves, and presence markers on top.
        m.setStyle(Style.Builder().fromJson(json)) { s ->
            val empty = FeatureCollection.fromFeatures(emptyList())
            s.addSource(GeoJsonSource("wp-photos", empty))
            s.addSource(GeoJsonSource("wp-spider-legs", empty))
            s.addSource(GeoJsonSource("wp-spider", empty))
            s.addSource(GeoJsonSource("wp-presence", empty))
            // Each marker's icon is the style image named by its `id` property. Allowing overlap
            // keeps close markers from being culled, which is why one tap can hit several of them.
            s.addLayer(SymbolLayer("wp-photos", "wp-photos").withProperties(
                PropertyFactory.iconImage(Expression.get("id")), PropertyFactory.iconAllowOverlap(true)))
            s.addLayer(LineLayer("wp-spider-legs", "wp-spider-legs").withProperties(
                PropertyFactory.lineColor(Expression.get("color")), PropertyFactory.lineWidth(2f)))
            s.addLayer(SymbolLayer("wp-spider", "wp-spider").withProperties(
                PropertyFactory.iconImage(Expression.get("id")), PropertyFactory.iconAllowOverlap(true)))
            s.addLayer(SymbolLayer("wp-presence", "wp-presence").withProperties(
                PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(true)))
            // `style` is published only after all four sources and layers exist, so every effect
            // keyed on it can find them.
            style = s
        }
    }

    // New photos: the markers' source, then the images of the markers in view.
    LaunchedEffect(style, days) {
        val s = style ?: return@LaunchedEffect
        val m = map ?: return@LaunchedEffect
        // A new data set closes any open spider, because its legs may name photos that are gone.
        spider.value = null
        (s.getSource("wp-photos") as? GeoJsonSource)?.setGeoJson(photoFeatures(days))
        registerVisibleMarkersFromState(
            m, s, mapView, imageLoader, context, registered, semaphore, markerPx, ringPx,
            currentDays, currentSelectedDayKey, currentInfo, spider,
        )
    }

    // The spider's legs and leaves follow its state.
    LaunchedEffect(map, style, spider.value) {
        val m = map ?: return@LaunchedEffect
        val s = style ?: return@LaunchedEffect
        val sd = spider.value
        // With no spider, `points` is empty, so both the legs source and the leaves source are
        // cleared to empty collections.
        val points = sd?.let { spiderLeafPoints(m, it, markerPx) }.orEmpty()
        val leaves = FeatureCollection.fromFeatures(
            points.mapIndexed { i, at ->
                Feature.fromGeometry(Point.fromLngLat(at.longitude, at.latitude)).apply {
                    // `sd` is non-null here, because `points` is only non-empty when a spider
                    // exists.
                    addStringProperty("id", sd!!.legs[i].photoId)
                    addStringProperty("day", sd.legs[i].dayKey)
                }
            },
        )
        val lines = points.mapIndexed { i, at ->
            val anchor = sd!!.anchor
            Feature.fromGeometry(
                LineString.fromLngLats(listOf(Point.fromLngLat(anchor.longitude, anchor.latitude), Point.fromLngLat(at.longitude, at.latitude))),
            ).apply { addStringProperty("color", sd.legs[i].colorHex) }
        }
        (s.getSource("wp-spider-legs") as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(lines))
        // Stored before the source check, so the camera-idle path sees the latest leaves even if
        // the source was not yet available.
        spiderFc.value = leaves
        val source = spiderSource.value ?: return@LaunchedEffect
        source.setGeoJson(leaves)
        if (sd != null) {
            // Leaves whose photo has no style image yet get one built, and the leaves are pushed
            // again after each image is added.
            ensureSpiderImagesFromIdle(
                s, source, leaves, sd, spiderBitmaps, imageLoader, context, semaphore, markerPx, ringPx, currentInfo,
            )
        }
    }

    LaunchedEffect(style, dayPresence) {
        val s = style ?: return@LaunchedEffect
        val features = dayPresence.map { p ->
            val key = PresenceBitmapFactory.key(p.userId, p.emoji, p.name, p.color)
            if (s.getImage(key) == null) s.addImage(key, PresenceBitmapFactory.render(p.emoji, p.name, p.color, density.density))
            Feature.fromGeometry(Point.fromLngLat(p.lng, p.lat)).apply {
                addStringProperty("id", p.userId)
                addStringProperty("icon", key)
            }
        }
        (s.getSource("wp-presence") as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    LaunchedEffect(map, style, cameraCommand) {
        val m = map ?: return@LaunchedEffect
        val cmd = cameraCommand ?: return@LaunchedEffect
        // Commands that arrive before the style exists wait here. The effect runs again when
        // `style` changes, and the command is consumed only then.
        if (style == null) return@LaunchedEffect
        spider.value = null
        // Keep what is fitted clear of the day strip on top and the sheet below.
        val top = with(density) { 124.dp.roundToPx() }
        // In Peek the sheet reserves 112 dp. Otherwise it reserves 45% of the map height, for
        // example 900 px of a 2000 px tall view.
        val bottom = if (sheet == SheetAnchor.Peek) with(density) { 112.dp.roundToPx() } else (mapView.height * 0.45f).toInt()
        val side = with(density) { 32.dp.roundToPx() }
        val geo = when (cmd) {
            CameraCommand.FitTrip -> days.flatMap { it.geo }
            is CameraCommand.FitDay -> days.find { it.dayKey == cmd.dayKey }?.geo.orEmpty()
            is CameraCommand.FlyToPhoto -> emptyList()
        }
        val update = when {
            // Flying to a photo never zooms out: a command zoom of 15 with the camera at 17 keeps
            // 17.
            cmd is CameraCommand.FlyToPhoto -> CameraUpdateFactory.newLatLngZoom(LatLng(cmd.lat, cmd.lng), max(cmd.zoom, m.cameraPosition.zoom))
            geo.isEmpty() -> null
            // When every photo shares one position, the bounds would collapse to a point, so the
            // camera centres there at zoom 14.
            geo.distinctBy { it.lat to it.lng }.size == 1 -> CameraUpdateFactory.newLatLngZoom(LatLng(geo[0].lat, geo[0].lng), 14.0)
            else -> CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().apply { geo.forEach { include(LatLng(it.lat, it.lng)) } }.build(),
                side, top, side, bottom,
            )
        }
        // A null update, such as a day with no geotagged photos, leaves the camera where it is.
        update?.let { m.animateCamera(it, 700) }
        // The command is reported consumed even when nothing moved, so the caller clears it and it
        // is not replayed.
        onCameraCommandConsumed()
    }

    DisposableEffect(map, style) {
        val m = map
        val s = style
        val idle = if (m != null && s != null) {
            // The listener is built only once both map and style exist. The cleanup object removes
            // it when either one changes.
            MapCanvasCameraIdleListener(
                s, scope, spiderSource, spiderFc, spiderBitmaps, imageLoader, context, semaphore, markerPx, ringPx,
                currentInfo, m, mapView, registered, currentDays, currentSelectedDayKey, spider,
            ).also { m.addOnCameraIdleListener(it) }
        } else {
            null
        }
        CameraIdleListenerCleanup(m, idle)
    }

    DisposableEffect(map) {
        val m = map
        // The ref lets the cleanup reach the listener. Its element stays unset when there is no
        // map.
        val clickListener = Ref.ObjectRef<MapLibreMap.OnMapClickListener>()
        if (m != null) {
            clickListener.element = MapLibreMap.OnMapClickListener { point ->
                val at = m.projection.toScreenLocation(point)
                val r = markerPx / 2f
                // Square hit box one marker wide around the tap in screen pixels, for example 132
                // × 132 px when `markerPx` is 132.
                val box = RectF(at.x - r, at.y - r, at.x + r, at.y + r)
                // Spider leaves draw above the markers they cover, so a leaf under the tap wins
                // over the photo markers beneath it.
                val leaf = m.queryRenderedFeatures(box, "wp-spider").firstOrNull()
                val hits = if (leaf != null) listOf(leaf) else m.queryRenderedFeatures(box, "wp-photos")
                when {
                    hits.size == 1 -> {
                        spider.value = null
                        tap(hits[0].getStringProperty("day") ?: "", hits[0].getStringProperty("id") ?: "")
                    }
                    // Markers too close to tell apart spread out around the first one.
                    hits.size > 1 -> spider.value = spiderOf(hits, currentDays.value)
                    else -> {
                        spider.value = null
                        backgroundTap()
                    }
                }
                // Returning true marks the click as handled by this listener.
                true
            }
            m.addOnMapClickListener(clickListener.element)
        }
        MapClickListenerCleanup(m, clickListener)
    }

    // Hosts the remembered MapView, so the factory hands back the same instance on every call.
    AndroidView(factory = { mapView }, modifier = modifier)
}

/** A marker feature for each geotagged photo; its image is registered under the photo id. */
private fun photoFeatures(days: List<TripDay>): FeatureCollection =
    FeatureCollection.fromFeatures(
        days.flatMap { day ->
            day.geo.map { p ->
                Feature.fromGeometry(Point.fromLngLat(p.lng, p.lat)).apply {
                    // The id doubles as the style image name and as the photo reported on tap. The
                    // day key is used for the tap callback and the spider leg colour.
                    addStringProperty("id", p.id)
                    addStringProperty("day", day.dayKey)
                }
            }
        },
    )

/** The tapped markers as legs around the first one, each in its day's colour. */
private fun spiderOf(hits: List<Feature>, days: List<TripDay>): SpiderData {
    // The anchor is the position of the first hit. The cast expects the point features built by
    // this file.
    val first = hits[0].geometry() as Point
    val legs = hits.map { f ->
        val day = f.getStringProperty("day") ?: ""
        // A day key missing from `days` falls back to colour 0, which formats as "#000000".
        val argb = days.find { it.dayKey == day }?.colorArgb ?: 0
        // Masking drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
        SpiderLeg(f.getStringProperty("id") ?: "", day, String.format("#%06X", 0xFFFFFF and argb))
    }
    return SpiderData(LatLng(first.latitude(), first.longitude()), legs)
}

/** Leaf positions on a circle around the anchor, a marker and a bit apart on screen. */
private fun spiderLeafPoints(map: MapLibreMap, sd: SpiderData, markerPx: Int): List<LatLng> {
    val at = map.projection.toScreenLocation(sd.anchor)
    val n = sd.legs.size
    // The radius is the larger of 1.2 markers and a circle whose circumference fits n slots of 1.2
    // markers. With 132 px markers, 3 legs give 158.4 px and 8 legs give about 201.7 px. The
    // circle only grows past the minimum from 7 legs on.
    val radius = max(markerPx * 1.2, n * markerPx * 1.2 / (2 * PI))
    return List(n) { i ->
        val angle = 2 * PI * i / n - PI / 2
        // Leaf positions are laid out in screen pixels at the camera as it is now, then turned
        // back into map coordinates.
        map.projection.fromScreenLocation(PointF((at.x + radius * cos(angle)).toFloat(), (at.y + radius * sin(angle)).toFloat()))
    }
}

internal fun mapCanvasOnCameraIdle(
    style: Style,
    scope: CoroutineScope,
    spiderSource: State<GeoJsonSource?>,
    spiderFeatures: State<FeatureCollection?>,
    spiderBitmaps: HashMap<String, Bitmap>,
    imageLoader: ImageLoader,
    context: Context,
    semaphore: Semaphore,
    markerPx: Int,
    ringPx: Float,
    currentInfo: State<Map<String, Pair<String, Int>>>,
    map: MapLibreMap,
    mapView: MapView,
    registered: LinkedHashSet<String>,
    currentDays: State<List<TripDay>>,
    currentSelectedDayKey: State<String?>,
    spider: MutableState<SpiderData?>,
) {
    // Marker registration is always launched. The spider part below runs only when a spider is
    // open and both its source and its last leaves are known.
    scope.launch {
        registerVisibleMarkersFromIdle(
            map, style, mapView, imageLoader, context, registered, semaphore, markerPx, ringPx,
            currentDays, currentSelectedDayKey, currentInfo, spider,
        )
    }
    val sd = spider.value ?: return
    val source = spiderSource.value ?: return
    val fc = spiderFeatures.value ?: return
    scope.launch {
        ensureSpiderImagesFromIdle(style, source, fc, sd, spiderBitmaps, imageLoader, context, semaphore, markerPx, ringPx, currentInfo)
    }
}

/**
 * Registers the marker images of the photos in view (the selected day's first), keeping them
 * and [protectedIds] from eviction.
 */
internal suspend fun registerVisibleMarkers(
    map: MapLibreMap,
    style: Style,
    mapView: MapView,
    imageLoader: ImageLoader,
    context: Context,
    days: List<TripDay>,
    selectedDayKey: String?,
    info: Map<String, Pair<String, Int>>,
    registered: LinkedHashSet<String>,
    semaphore: Semaphore,
    markerPx: Int,
    ringPx: Float,
    protectedIds: () -> Set<String>,
) = coroutineScope {
    // The full marker collection is built once and handed to every registration task.
    val fc = photoFeatures(days)
    // Sorting on the Boolean puts the selected day first, and the stable sort keeps the order
    // within each group. The filter keeps photos whose screen point lies within the view, edges
    // included.
    val visible = days.sortedByDescending { it.dayKey == selectedDayKey }.flatMap { it.geo }.filter { p ->
        val at = map.projection.toScreenLocation(LatLng(p.lat, p.lng))
        at.x in 0f..mapView.width.toFloat() && at.y in 0f..mapView.height.toFloat()
    }
    // Ids of the photos in view right now, added to the caller's protected ids for every task.
    val keep = visible.mapTo(HashSet()) { it.id }
    visible.forEach { p ->
        val i = info[p.id] ?: return@forEach
        // Each photo registers in its own child coroutine. `coroutineScope` returns only after all
        // of them finish, while the semaphore limits how many loads run at once.
        launch {
            markerRegistrationTask(
                semaphore, registered, p.id, imageLoader, context, i, markerPx, ringPx, style, fc,
            ) { protectedIds() + keep }
        }
    }
}

/** Makes sure each leg's photo has its marker image, then redraws the spider's leaves. */
internal suspend fun ensureSpiderLegImages(
    style: Style,
    source: GeoJsonSource,
    featureCollection: FeatureCollection,
    legs: List<SpiderLeg>,
    spiderBitmaps: HashMap<String, Bitmap>,
    imageLoader: ImageLoader,
    context: Context,
    info: Map<String, Pair<String, Int>>,
    semaphore: Semaphore,
    markerPx: Int,
    ringPx: Float,
) = coroutineScope {
    legs.forEach { leg ->
        val i = info[leg.photoId] ?: return@forEach
        launch {
            // A photo whose image the style already holds needs no leg bitmap.
            if (style.getImage(leg.photoId) != null) return@launch
            // A cached bitmap skips both the permit and the load. Otherwise loading and ringing
            // run while holding one of the four permits, and a result is cached for later
            // openings.
            val bmp = spiderBitmaps[leg.photoId] ?: semaphore.withPermit {
                // A failed load ends this leg without an image, and the other legs go on.
                val th = loadMarkerBitmap(imageLoader, context, i.first, markerPx) ?: return@withPermit null
                withContext(Dispatchers.Default) { markerBitmapTask(th, markerPx, ringPx, i) }
            }?.also { spiderBitmaps[leg.photoId] = it } ?: return@launch
            // Style images and sources are changed on the main thread.
            withContext(Dispatchers.Main) {
                // If the style is no longer fully loaded, for example after a style switch, the
                // image is dropped instead of being added.
                if (style.isFullyLoaded) {
                    style.addImage(leg.photoId, bmp)
                    // Setting the same leaves again makes the layer redraw with the image that was
                    // just added.
                    source.setGeoJson(featureCollection)
                }
            }
        }
    }
}

/** The photo at [url] decoded to a software bitmap about [sizePx] square, or null if it fails. */
internal suspend fun loadMarkerBitmap(loader: ImageLoader, ctx: Context, url: String, sizePx: Int): Bitmap? {
    // Hardware bitmaps cannot be read or drawn into a software canvas, so hardware decoding is
    // turned off and the result can be drawn on. The size asks for a target about `sizePx` square.
    val request = ImageRequest.Builder(ctx).data(url).size(sizePx).allowHardware(false).build()
    // Errors and any other non-success result yield null.
    return (loader.execute(request) as? SuccessResult)?.image?.toBitmap()
}
