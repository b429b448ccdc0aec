package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** Extracted six-swatch colour palette; every swatch is optional. */
@Serializable
data class PaletteDto(
    val vibrant: String? = null,
    val muted: String? = null,
    val darkVibrant: String? = null,
    val lightVibrant: String? = null,
    val darkMuted: String? = null,
    val lightMuted: String? = null,
)
