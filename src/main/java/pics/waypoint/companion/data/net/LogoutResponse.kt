/*
 * Serializable result with one ok flag, which is false whenever the field is absent.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(val ok: Boolean = false)
