package pics.waypoint.companion.data.net

class WaypointRepository(
    private val apiClient: ApiClient,
) {
    /**
     * Any failure, cancellation included, comes back as a failed Result instead of being thrown.
     * The trailing Unit discards the call's return value so the Result is Result<Unit>.
     */
    suspend fun purgeTrip(id: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).purgeTrip(id); Unit
    }

    // ────────────────────────────────────────────────────────────────────
    // Share links
    // ────────────────────────────────────────────────────────────────────

    /** List the existing share links for [slug]. */
    suspend fun listShares(slug: String? = null): Result<List<ShareDto>> = runCatching {
        // Only the shares list is returned; the rest of the response is dropped.
        apiClient.api(baseUrl()).listShares(slug).shares
    }

    /**
     * Create a new share link for [slug] with the given [scope]. [name], [pin]
     * and [email] are trimmed and sent as null when blank.
     */
    suspend fun createShare(
        slug: String,
        name: String?,
        scope: String,
        expiresIn: String? = null,
        pin: String? = null,
        email: String? = null,
    ): Result<CreateShareResponse> = runCatching {
        // scope and expiresIn go out untrimmed, exactly as given.
        apiClient.api(baseUrl()).createShare(
            slug,
            CreateShareRequest(
                name = name?.trim()?.takeIf { it.isNotBlank() },
                scope = scope,
                expires_in = expiresIn,
                pin = pin?.trim()?.takeIf { it.isNotBlank() },
                email = email?.trim()?.takeIf { it.isNotBlank() },
            ),
        )
    }

    suspend fun revokeShare(slug: String, id: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).revokeShare(slug, id); Unit
    }

}
