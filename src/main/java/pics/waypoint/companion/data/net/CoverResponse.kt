/*
 * Serializable response with ok and cover fields; if either field is absent when decoding, it
 * falls back to false or null.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CoverResponse(val ok: Boolean = false, val cover: String? = null)
