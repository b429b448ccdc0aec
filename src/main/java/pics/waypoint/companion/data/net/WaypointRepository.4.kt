package pics.waypoint.companion.data.net

/**
 * Each call is wrapped in runCatching, so request failures come back as a failed Result instead of
 * being thrown.
 */
class WaypointRepository(private val apiClient: ApiClient) {

    suspend fun patchAdminUser(patch: AdminUserPatch): Result<List<AdminUserDto>> = runCatching {
        apiClient.api(baseUrl()).patchAdminUser(patch).users
    }

    suspend fun deleteAdminUser(userId: String): Result<List<AdminUserDto>> = runCatching {
        apiClient.api(baseUrl()).deleteAdminUser(AdminUserDelete(userId)).users
    }

    suspend fun vacations(): Result<VacationsResponse> = runCatching {
        apiClient.api(baseUrl()).vacations()
    }

    // A blank query yields an empty response without contacting the server.
    suspend fun search(query: String, limit: Int = 30, offset: Int = 0): Result<SearchResponse> = runCatching {
        // Trimming makes whitespace-only queries count as blank, and the server only receives the
        // trimmed text.
        val q = query.trim()
        if (q.isEmpty()) SearchResponse() else apiClient.api(baseUrl()).search(q, limit = limit, offset = offset)
    }

    suspend fun removeSavedShare(vacationId: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).removeSavedShare(vacationId)
    }
}
