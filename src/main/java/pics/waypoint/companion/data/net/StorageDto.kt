package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/** Storage usage; a null quota means none was reported. */
@Serializable
data class StorageDto(
    val usedBytes: Long = 0,
    val quotaBytes: Long? = null,
    val unlimited: Boolean = false,
)
