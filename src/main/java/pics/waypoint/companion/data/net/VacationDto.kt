package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Only id, slug and name are required; other missing fields take these defaults.
 */
@Serializable
data class VacationDto(
    val id: String,
    val slug: String,
    val name: String,
    val visibility: String = "private",
    // My role on this trip. Defaults to 'admin' when the field is absent.
    val role: String = "admin",
    val cover: String? = null,
    val photoCount: Int = 0,
    val dateRange: DateRangeDto? = null,
)
