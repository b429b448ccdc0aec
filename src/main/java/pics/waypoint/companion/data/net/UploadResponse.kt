/*
 * Serializable upload reply; absent fields mean not ok, not duplicate, no results.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val ok: Boolean = false,
    val duplicate: Boolean = false,
    val results: List<UploadResultItem> = emptyList(),
)
