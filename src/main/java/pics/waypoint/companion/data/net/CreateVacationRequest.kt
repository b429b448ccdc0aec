/*
 * Serializable payload with one required name, which has no default value.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateVacationRequest(val name: String)
