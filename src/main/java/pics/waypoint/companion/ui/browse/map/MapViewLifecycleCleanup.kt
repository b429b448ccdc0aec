/*
 * Disposal step for a Compose DisposableEffect that stops lifecycle forwarding to a MapView and
 * destroys it.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

class MapViewLifecycleCleanup(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
    internal val mapView: MapView,
) : DisposableEffectResult {

    override fun dispose() {
        // The observer is removed first, so no further lifecycle event reaches the view after
        // onDestroy.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
