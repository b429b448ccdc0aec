package pics.waypoint.companion.data.net

class WaypointRepository(
    private val apiClient: ApiClient,
) {
    suspend fun photos(slug: String, manage: Boolean = false): Result<PhotosResponse> = runCatching {
        val base = baseUrl()
        val resp = apiClient.api(base).photos(slug, manage = if (manage) "manage" else null)
        // With several uploaders, credit each photo with its uploader's emoji and name.
        if (resp.uploaders.size > 1) {
            resp.copy(photos = resp.photos.map { p ->
                val u = p.by?.let { resp.uploaders[it] }
                if (u != null) {
                    // Blank names are dropped, so a credit may be just the emoji; with no emoji
                    // and a blank name it becomes an empty string.
                    p.copy(credit = listOfNotNull(u.emoji, u.name.ifBlank { null }).joinToString(" "))
                } else p
            })
        } else resp
    }

    /** Change the password from [currentPassword] to [newPassword]. */
    suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> = runCatching {
        val base = baseUrl()
        apiClient.api(base).changePassword(
            ChangePasswordRequest(
                currentPassword = currentPassword,
                newPassword = newPassword,
            ),
        )
        // The response is discarded, so success carries no data.
        Unit
    }

    /** Label (or clear, with null/blank) a day's name. */
    suspend fun setDayLabel(slug: String, dayKey: String, label: String?): Result<Map<String, String>> = runCatching {
        val base = baseUrl()
        // A label that trims to blank is sent as null, which clears it. The response's dayLabels
        // map is returned.
        apiClient.api(base)
            .setDayLabel(slug, DayLabelRequest(dayKey = dayKey, dayLabel = label?.trim()?.takeIf { it.isNotBlank() }))
            .dayLabels
    }

    suspend fun patchPhoto(
        slug: String,
        id: String,
        description: String? = null,
        hidden: Boolean? = null,
    ): Result<PhotoDto> = runCatching {
        val base = baseUrl()
        apiClient.api(base).patchPhoto(
            slug,
            id,
            PhotoPatchRequest(description = description, hidden = hidden)
        ).photo
    }

}
