// Stand-in for MapLibre's GeoJSON types (org.maplibre.geojson, MapLibre Java SDK): the MapLibre
// native renderer cannot load on this host. Plain value classes with only the members the app calls.
package org.maplibre.geojson

interface Geometry

class Point private constructor(private val lng: Double, private val lat: Double) : Geometry {
    fun longitude(): Double = lng
    fun latitude(): Double = lat

    companion object {
        @JvmStatic fun fromLngLat(longitude: Double, latitude: Double): Point = Point(longitude, latitude)
    }
}

class LineString private constructor(private val points: List<Point>) : Geometry {
    fun coordinates(): List<Point> = points

    companion object {
        @JvmStatic fun fromLngLats(points: List<Point>): LineString = LineString(points)
    }
}

class Feature private constructor(private val geometry: Geometry?) {
    private val properties = LinkedHashMap<String, String>()

    fun geometry(): Geometry? = geometry
    fun addStringProperty(key: String, value: String) { properties[key] = value }
    fun getStringProperty(key: String): String? = properties[key]

    companion object {
        @JvmStatic fun fromGeometry(geometry: Geometry?): Feature = Feature(geometry)
    }
}

class FeatureCollection private constructor(private val features: List<Feature>) {
    fun features(): List<Feature> = features

    companion object {
        @JvmStatic fun fromFeatures(features: List<Feature>): FeatureCollection = FeatureCollection(features.toList())
    }
}
