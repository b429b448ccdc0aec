// Stand-in for MapLibre's style sources (org.maplibre.android.style.sources): the MapLibre native
// renderer cannot load on this host. A GeoJSON source holds the features it was last given.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

class GeoJsonSource(id: String, features: FeatureCollection) : Source(id) {
    internal var features: FeatureCollection = features
        private set

    fun setGeoJson(features: FeatureCollection) {
        this.features = features
    }
}
