/*
 * Disposal step for a Compose DisposableEffect that detaches a click listener from the map.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapLibreMap

class MapClickListenerCleanup(
    internal val map: MapLibreMap?,
    internal val clickListener: Ref.ObjectRef<MapLibreMap.OnMapClickListener>,
) : DisposableEffectResult {

    override fun dispose() {
        if (map != null) {
            // The listener is read from the ref at dispose time, so a later assignment is still
            // removed; a null map or empty ref does nothing.
            val element = clickListener.element
            if (element != null) {
                map.removeOnMapClickListener(element)
            }
        }
    }
}
