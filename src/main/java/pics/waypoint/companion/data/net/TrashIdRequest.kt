/*
 * Serializable body wrapping one id, encoded by kotlinx.serialization as an object with an id
 * field.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class TrashIdRequest(val id: String)
