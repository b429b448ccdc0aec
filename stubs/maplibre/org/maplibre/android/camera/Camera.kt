// Stand-in for MapLibre's camera API (org.maplibre.android.camera): the MapLibre native renderer
// cannot load on this host. A camera update works out the position it asks for (target and zoom
// in the web-mercator world of the map's projection); nothing is drawn.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.ln
import kotlin.math.min

class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double)

interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = object : CameraUpdate {
        override fun getCameraPosition(maplibreMap: MapLibreMap) = CameraPosition(latLng, zoom)
    }

    /** The greatest zoom that shows [bounds] inside the view less the padding, centred in that area. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int): CameraUpdate =
        object : CameraUpdate {
            override fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition? {
                val p = maplibreMap.projection
                val w = p.width - paddingLeft - paddingRight
                val h = p.height - paddingTop - paddingBottom
                if (w <= 0 || h <= 0) return null
                // World pixels at zoom 0 of the north-west and south-east corners.
                val (x1, y1) = p.world(LatLng(bounds.latitudeNorth, bounds.longitudeWest), 0.0)
                val (x2, y2) = p.world(LatLng(bounds.latitudeSouth, bounds.longitudeEast), 0.0)
                val zoom = (min(ln(w / maxOf(x2 - x1, 1e-9)), ln(h / maxOf(y2 - y1, 1e-9))) / ln(2.0)).coerceIn(0.0, 22.0)
                val scale = Math.pow(2.0, zoom)
                // Centre of the bounds, moved so that it sits in the middle of the padded area.
                val cx = (x1 + x2) / 2 * scale - (paddingLeft - paddingRight) / 2.0
                val cy = (y1 + y2) / 2 * scale - (paddingTop - paddingBottom) / 2.0
                return CameraPosition(p.unworld(cx, cy, zoom), zoom)
            }
        }
}
