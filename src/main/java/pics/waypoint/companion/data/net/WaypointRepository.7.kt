package pics.waypoint.companion.data.net

/**
 * Repository for share decisions and presence calls on the API. Each call
 * resolves the base URL first and wraps any failure in the returned [Result].
 */
class WaypointRepository(
    private val apiClient: ApiClient,
) {

    /** Approve or deny a share request. */
    suspend fun decideShare(slug: String, id: String, approve: Boolean): Result<Unit> = runCatching {
        // The flag is sent as the literal "approve" or "deny", together with the request id.
        apiClient.api(baseUrl()).decideShare(slug, ShareDecisionRequest(if (approve) "approve" else "deny", id))
    }

    /** Current presence members for the slug. */
    suspend fun presence(slug: String): Result<List<PresenceMemberDto>> = runCatching {
        // Only the members list is returned; the rest of the response is dropped.
        apiClient.api(baseUrl()).presence(slug).members
    }

    /** Report a position, with optional accuracy, to presence. */
    suspend fun reportPresence(slug: String, lat: Double, lng: Double, accuracy: Double?): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).reportPresence(slug, PresenceReportRequest(lat = lat, lng = lng, accuracyM = accuracy))
    }

    /** Clear the reported presence. */
    suspend fun clearPresence(slug: String): Result<Unit> = runCatching {
        // Clearing goes through the same report endpoint as a position, sending only clear = true
        // and no coordinates.
        apiClient.api(baseUrl()).reportPresence(slug, PresenceReportRequest(clear = true))
    }

}
