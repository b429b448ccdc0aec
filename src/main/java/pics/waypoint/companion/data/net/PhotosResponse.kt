package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Photos response.
 *
 * Only `vacation` is required. The maps and list are declared non-null
 * with empty defaults so a payload that omits them still decodes and
 * `photos.flatMap { … }` calls stay safe.
 */
@Serializable
data class PhotosResponse(
    val vacation: PhotosVacationDto,
    val updatedAt: String? = null,
    val count: Int = 0,
    val dayLabels: Map<String, String> = emptyMap(),
    val uploaders: Map<String, UploaderDto> = emptyMap(),
    val photos: List<PhotoDto> = emptyList(),
)
