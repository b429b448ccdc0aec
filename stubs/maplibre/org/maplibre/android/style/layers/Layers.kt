// Stand-in for MapLibre's style layers (org.maplibre.android.style.layers): the MapLibre native
// renderer cannot load on this host. A layer names its source and keeps its properties; nothing
// is drawn.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, internal val sourceId: String) {
    internal val properties = LinkedHashMap<String, Any?>()
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { values.forEach { properties[it.name] = it.value } }
}

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { values.forEach { properties[it.name] = it.value } }
}

object PropertyFactory {
    @JvmStatic fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun lineColor(value: Expression) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
}
