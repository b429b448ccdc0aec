package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Admin-only server config:
 *  - [signupsOpen]: whether sign-ups are currently open
 *  - [defaultQuotaBytes]: the default quota in bytes (1 GiB unless set)
 */
@Serializable
data class AdminConfigDto(
    val signupsOpen: Boolean = false,
    val defaultQuotaBytes: Long = 1024L * 1024 * 1024,
)
