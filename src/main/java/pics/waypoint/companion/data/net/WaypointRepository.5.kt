package pics.waypoint.companion.data.net

// Thin wrappers that return Result.

class WaypointRepository(private val apiClient: ApiClient) {

    suspend fun createVacation(name: String): Result<VacationDto> = runCatching {
        // The name is trimmed before sending, and a response with no vacation becomes a failed
        // Result instead of a null.
        apiClient.api(baseUrl()).createVacation(CreateVacationRequest(name.trim())).vacation
            ?: error("no vacation returned")
    }

    suspend fun vacationHeader(slug: String): Result<VacationHeaderDto> = runCatching {
        apiClient.api(baseUrl()).vacationHeader(slug)
    }

    suspend fun deleteVacation(slug: String): Result<String> = runCatching {
        apiClient.api(baseUrl()).deleteVacation(slug).id
    }

    suspend fun trash(): Result<List<TrashedTripDto>> = runCatching {
        apiClient.api(baseUrl()).trash().trips
    }

    /**
     * The response body is dropped, so success only means the call did not throw.
     */
    suspend fun restoreTrip(id: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).restoreTrip(TrashIdRequest(id))
    }

}
