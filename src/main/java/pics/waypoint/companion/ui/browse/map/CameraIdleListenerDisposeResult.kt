package pics.waypoint.companion.ui.browse.map

import androidx.compose.runtime.DisposableEffectResult
import org.maplibre.android.maps.MapLibreMap

class CameraIdleListenerDisposeResult(
    internal val map: MapLibreMap?,
    internal val idle: MapLibreMap.OnCameraIdleListener?,
) : DisposableEffectResult {

    override fun dispose() {
        // Local copies let the null checks smart-cast; nothing is removed if the map or listener
        // was never created.
        val mapLibreMap = map
        if (mapLibreMap != null) {
            val onCameraIdleListener = idle
            if (onCameraIdleListener != null) {
                mapLibreMap.removeOnCameraIdleListener(onCameraIdleListener)
            }
        }
    }
}
