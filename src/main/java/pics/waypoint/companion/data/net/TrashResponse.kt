/*
 * Decodes a trips list; when the trips field is absent, decoding yields an empty list.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class TrashResponse(val trips: List<TrashedTripDto> = emptyList())
