package pics.waypoint.companion.data.net

/** Identifies the device and the app version running on it. */
data class WaypointDeviceInfo(
    val make: String,
    val model: String,
    val os: String,
    val appVersion: String,
)
