package pics.waypoint.companion.data.net

/**
 * Every call resolves baseUrl() anew and returns failures as a failed Result rather than throwing.
 */
class WaypointRepository(
    private val apiClient: ApiClient,
) {
    // ── Feedback ──────────────────────────────────────────────
    suspend fun sendFeedback(rating: Int?, message: String?): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).sendFeedback(FeedbackRequest(rating, message))
    }

    // ── Online ────────────────────────────────────────────────
    suspend fun onlineSessions(): Result<OnlineResponse> =
        runCatching { apiClient.api(baseUrl()).onlineSessions() }

    // ── Admin ─────────────────────────────────────────────────
    suspend fun adminConfig(): Result<AdminConfigDto> =
        runCatching { apiClient.api(baseUrl()).adminConfig() }
    suspend fun setSignupsOpen(open: Boolean): Result<AdminConfigDto> =
        runCatching { apiClient.api(baseUrl()).setAdminConfig(AdminConfigPatch(open)) }
    /**
     * Unwraps the response to its users list; other fields are dropped.
     */
    suspend fun adminUsers(): Result<List<AdminUserDto>> =
        runCatching { apiClient.api(baseUrl()).adminUsers().users }
}
