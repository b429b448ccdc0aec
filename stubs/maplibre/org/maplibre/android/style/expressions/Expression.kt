// Stand-in for MapLibre's style expressions (org.maplibre.android.style.expressions): the MapLibre
// native renderer cannot load on this host. An expression is kept as its operator and arguments.
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, vararg val arguments: Any) {
    companion object {
        /** The value of a feature's property. */
        @JvmStatic fun get(key: String): Expression = Expression("get", key)
    }
}
