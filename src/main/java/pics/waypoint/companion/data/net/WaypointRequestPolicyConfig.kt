package pics.waypoint.companion.data.net

/**
 * Holds the request policy settings; token and host are functions, so each call reads the current
 * value.
 */
class WaypointRequestPolicyConfig {
    /** This device's identity and app version, or null when not set. */
    var device: WaypointDeviceInfo? = null

    /** Supplies the bearer token, or null. */
    var token: () -> String? = { null }

    /** Supplies the authorized host, or null. */
    var authorizedHost: () -> String? = { null }

    /** The app version code. */
    var appVersionCode: String = ""
}
