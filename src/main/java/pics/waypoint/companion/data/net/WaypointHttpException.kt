/*
 * Exception that carries an integer code and a nullable error body alongside its message.
 */
package pics.waypoint.companion.data.net

class WaypointHttpException(
    val code: Int,
    val errorBody: String?,
    message: String,
) : Exception(message)
