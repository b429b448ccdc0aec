package pics.waypoint.companion.ui.browse.map

import org.maplibre.android.geometry.LatLng

/** The legs drawn from a spiderfied anchor to its leaves. */
internal class SpiderData(val anchor: LatLng, val legs: List<SpiderLeg>)
