package pics.waypoint.companion.ui.vacations

import pics.waypoint.companion.data.net.WaypointHttpException

/** Error text for a trip that couldn't be created: the server's error code in words, else the cause. */
fun createTripError(t: Throwable): String {
    if (t is WaypointHttpException) {
        val body = t.errorBody ?: ""
        // The first "error" string value of the JSON body, as in shareErrorText.
        val err = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        return when (err) {
            "bad_name" -> "The trip needs a name."
            "unauthorized" -> "Session expired — sign in again."
            else -> "Couldn’t create the trip (HTTP ${t.code})."
        }
    }
    return t.message ?: "Couldn’t reach the server."
}
