/*
 * Serializable request body that carries a single cover value, which may be null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CoverRequest(val cover: String?)
