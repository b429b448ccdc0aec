package pics.waypoint.companion.ui.share

import pics.waypoint.companion.data.net.CreateShareResponse
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.WaypointRepository

/**
 * UI-level adapter for the share feature: the suspend operations
 * used to list, create, decide on and revoke shares. Each throws the
 * repository's failure, which the sheet turns into its error text.
 */
class ShareActions(private val repository: WaypointRepository) {
    suspend fun list(slug: String): List<ShareDto> = repository.listShares(slug).getOrThrow()

    suspend fun create(
        slug: String,
        scope: String,
        expiry: String,
        label: String?,
        pin: String?,
        email: String?,
    ): CreateShareResponse = repository.createShare(slug, label, scope, expiry, pin, email).getOrThrow()

    suspend fun decide(slug: String, id: String, approve: Boolean) = repository.decideShare(slug, id, approve).getOrThrow()

    suspend fun revoke(slug: String, id: String) = repository.revokeShare(slug, id).getOrThrow()
}
