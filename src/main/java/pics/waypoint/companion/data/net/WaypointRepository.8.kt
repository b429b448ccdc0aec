package pics.waypoint.companion.data.net

/**
 * Every method resolves baseUrl() per call and returns thrown exceptions as Result.failure.
 */
class WaypointRepository(
    private val apiClient: ApiClient,
) {

    suspend fun listInvites(slug: String): Result<InvitesResponse> = runCatching {
        apiClient.api(baseUrl()).listInvites(slug)
    }

    suspend fun createInvite(slug: String, email: String, role: String): Result<CreateInviteResponse> =
        runCatching {
            // Only the email is trimmed so surrounding whitespace never reaches the request; role
            // is sent unchanged.
            apiClient.api(baseUrl()).createInvite(slug, CreateInviteRequest(email = email.trim(), role = role))
        }

    suspend fun revokeInvite(slug: String, id: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).revokeInvite(slug, id)
        // Discards the call's return value so the result stays Result<Unit>.
        Unit
    }

    /**
     * Removes the given user from the vacation group. Any failure of the call is returned as
     * `Result.failure`.
     */
    suspend fun removeMember(slug: String, userId: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).removeMember(slug, userId)
        Unit
    }

    /**
     * Sets the group's cover and returns the cover value from the server's response.
     */
    suspend fun setCover(slug: String, cover: String?): Result<String?> = runCatching {
        apiClient.api(baseUrl()).setVacationCover(slug, CoverRequest(cover = cover)).cover
    }

}
