package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** A member's most recent place. */
@Serializable
data class PresenceMemberDto(
    val userId: String,
    val name: String = "",
    val emoji: String? = null,
    val color: String = "#FF5D4D",
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
    val updatedAt: String? = null,
    val ageSeconds: Int = 0,
)
