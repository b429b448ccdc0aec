package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** The public data a photo card needs. */
@Serializable
data class PhotoDto(
    val id: String,
    // Null when the photo has no capture date, which counts as unknown.
    val takenAt: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumb: String,
    val medium: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val place: String? = null,
    val country: String? = null,
    val description: String = "",
    val hidden: Boolean = false,
    val favorite: Boolean = false,
    val palette: PaletteDto? = null,
    val mine: Boolean = false,
    val by: String? = null,
    val byLabel: String? = null,
)
