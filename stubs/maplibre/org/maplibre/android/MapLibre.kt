// Stand-in for MapLibre's entry point (org.maplibre.android.MapLibre): the MapLibre native
// renderer cannot load on this host, so there is nothing to initialise.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic fun getInstance(context: Context): MapLibre = instance
    }
}
