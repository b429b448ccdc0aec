package pics.waypoint.companion.ui.browse.map

import androidx.compose.runtime.DisposableEffectResult
import org.maplibre.android.maps.MapLibreMap

class CameraIdleListenerCleanup(
    internal val map: MapLibreMap?,
    internal val idle: MapLibreMap.OnCameraIdleListener?,
) : DisposableEffectResult {

    override fun dispose() {
        // Nothing is removed if the map or listener was never created.
        if (map != null) {
            if (idle != null) {
                map.removeOnCameraIdleListener(idle)
            }
        }
    }
}
