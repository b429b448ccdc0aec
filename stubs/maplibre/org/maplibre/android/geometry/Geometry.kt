// Stand-in for MapLibre's geometry types (org.maplibre.android.geometry): the MapLibre native
// renderer cannot load on this host. Only the members the app calls.
package org.maplibre.android.geometry

class LatLng(var latitude: Double, var longitude: Double)

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points.add(latLng) }

        /** Like the library, a bounds needs two points at least. */
        fun build(): LatLngBounds {
            if (points.size < 2) throw IllegalArgumentException("Cannot create a LatLngBounds from less than two points")
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
