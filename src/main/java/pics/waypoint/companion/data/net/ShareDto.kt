/*
 * Describes one share as a serializable record with text timestamps, a view count, scope and state
 * strings, and ownership flags.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults shown, so only id is required; mine defaults to
 * true while active defaults to false.
 */
@Serializable
data class ShareDto(
    val id: String,
    val label: String? = null,
    val hasPin: Boolean = false,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val revokedAt: String? = null,
    val viewCount: Int = 0,
    val lastViewedAt: String? = null,
    val active: Boolean = false,
    val scope: String = "trip",
    val state: String = "active",
    val createdBy: String? = null,
    val createdByName: String? = null,
    val durationKey: String? = null,
    val mine: Boolean = true,
)
