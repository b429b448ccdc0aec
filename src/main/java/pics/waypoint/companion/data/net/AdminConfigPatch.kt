package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Partial update of the admin config. Either field may be left null.
 */
@Serializable
data class AdminConfigPatch(
    val signupsOpen: Boolean? = null,
    val defaultQuotaBytes: Long? = null,
)
