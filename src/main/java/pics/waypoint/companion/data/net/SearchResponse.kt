/*
 * Serializable search result with a hit list; every field has a default, so missing JSON keys
 * decode as empty or zero.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String = "",
    val total: Int = 0,
    val trips: Int = 0,
    val tookMs: Int = 0,
    val usedSemantic: Boolean = false,
    val hits: List<SearchHitDto> = emptyList(),
)
