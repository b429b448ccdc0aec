/*
 * Closed set of camera requests, so an exhaustive when over it must handle all three variants.
 */
package pics.waypoint.companion.ui.browse.map

sealed interface CameraCommand {
    data object FitTrip : CameraCommand
    data class FitDay(val dayKey: String) : CameraCommand
    data class FlyToPhoto(val lat: Double, val lng: Double, val zoom: Double = 15.5) : CameraCommand
}
