package pics.waypoint.companion.data.net

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import pics.waypoint.companion.BuildConfig
import pics.waypoint.companion.data.SettingsStore
import pics.waypoint.companion.data.TokenStore
import pics.waypoint.companion.data.UpdateGate
import pics.waypoint.companion.media.ImageCompressor
import pics.waypoint.companion.media.UploadQuality

/**
 * Facade over the network + preferences layer for the ViewModel: sign in/out, and
 * listing, changing and uploading photos.
 */
class WaypointRepository(
    private val appContext: Context,
    private val apiClient: ApiClient,
    private val settings: SettingsStore,
    private val tokenStore: TokenStore,
) {
    /** Resolve the current base URL and mark its host as the authorized one. */
    private suspend fun baseUrl(): String {
        val url = settings.flow.first().baseUrl
        // Re-marked on every call, so the authorized host always follows the base URL stored at
        // that moment.
        apiClient.authorizedHost = ApiClient.hostOf(url)
        return url
    }

    /**
     * Any exception from the request or the stores becomes a failed Result instead of being
     * thrown.
     */
    suspend fun login(baseUrl: String, email: String, password: String, deviceName: String): Result<UserDto> =
        runCatching {
            val api = apiClient.api(baseUrl)
            val resp = api.login(LoginRequest(email, password, deviceName))
            tokenStore.setToken(resp.token)
            tokenStore.setEmail(resp.user.email)
            // Login uses the caller's URL, not the stored one, so its host is authorized here and
            // that URL is then saved as the base URL.
            apiClient.authorizedHost = ApiClient.hostOf(baseUrl)
            settings.setBaseUrl(baseUrl)
            resp.user
        }

    suspend fun signupStatus(): Result<SignupStatusResponse> = runCatching {
        val api = apiClient.api(baseUrl())
        api.signupStatus()
    }

    suspend fun acceptInvite(token: String): Result<AcceptInviteResponse> = runCatching {
        val api = apiClient.api(baseUrl())
        api.acceptInvite(TokenRequest(token))
    }

    suspend fun acceptTransfer(token: String): Result<AcceptTransferResponse> = runCatching {
        val api = apiClient.api(baseUrl())
        api.acceptTransfer(TokenRequest(token))
    }

    /**
     * Fetches the app version info from the server and drives [UpdateGate]:
     * - Block when `minVersionCode` is above this build's version code or
     *   `updateRequired` is set.
     * - Else clear the gate and set the available update when `latestVersionCode`
     *   is above this build's version code or `updateAvailable` is set.
     *
     * A network or parse failure is returned as a failed [Result] and leaves the
     * gate untouched.
     */
    suspend fun checkAppVersion(): Result<AppVersionResponse> {
        val res = runCatching { apiClient.api(baseUrl()).appVersion() }
        if (res.isSuccess) {
            val v = res.getOrThrow()
            val serverMin = v.minVersionCode > 0 && BuildConfig.VERSION_CODE < v.minVersionCode
            // A minVersionCode of zero or below counts as unset, so then only updateRequired can
            // block.
            if (v.updateRequired || serverMin) {
                UpdateGate.block(UpdateGate.Info(
                    message = v.message,
                    updateUrl = v.updateUrl,
                    latestVersionName = v.latestVersionName,
                    full = v,
                ))
                // Any earlier available update is cleared, so a successful check never leaves the
                // gate both blocked and holding an available update.
                UpdateGate.setAvailable(null)
            } else {
                UpdateGate.clear()
                // Optional version is informational and must not block use.
                val latestNewer = v.latestVersionCode > BuildConfig.VERSION_CODE
                // Either signal is enough. For example, latestVersionCode equal to this build with updateAvailable
                // true still sets the update.
                UpdateGate.setAvailable(if (v.updateAvailable || latestNewer) v else null)
            }
        }
        return res
    }

    suspend fun signup(
        email: String, password: String, displayName: String, tosAccepted: Boolean,
        turnstileToken: String? = null,
    ): Result<SignupResponse> = runCatching {
        apiClient.api(baseUrl()).signup(
            SignupRequest(
                email = email,
                password = password,
                displayName = displayName,
                turnstileToken = turnstileToken,
                tosAccepted = tosAccepted,
            ),
        )
    }

    suspend fun requestPasswordReset(email: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).requestReset(RequestResetRequest(email))
        // The response body is discarded, so success only means the call completed without
        // throwing.
        Unit
    }

    suspend fun me(): Result<MeResponse> = runCatching {
        apiClient.api(baseUrl()).me()
    }

    suspend fun captionQuota(): Result<CaptionQuotaDto> = runCatching {
        apiClient.api(baseUrl()).captionQuota()
    }

    /**
     * Every call resolves baseUrl() anew and returns failures as a failed Result rather than throwing.
     */
    // ── Feedback ──────────────────────────────────────────────
    suspend fun sendFeedback(rating: Int?, message: String?): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).sendFeedback(FeedbackRequest(rating, message.orEmpty()))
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

    /**
     * Each call is wrapped in runCatching, so request failures come back as a failed Result instead of
     * being thrown.
     */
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

    suspend fun createVacation(name: String): Result<VacationDto> = runCatching {
        // The name is trimmed before sending, and a response with no vacation becomes a failed
        // Result instead of a null.
        apiClient.api(baseUrl()).createVacation(CreateVacationRequest(name.trim())).vacation
            ?: error("no vacation returned")
    }

    suspend fun vacationHeader(slug: String): Result<VacationHeaderDto> = runCatching {
        apiClient.api(baseUrl()).vacationHeader(slug)
    }

    suspend fun deleteVacation(slug: String): Result<DeleteVacationResponse> = runCatching {
        apiClient.api(baseUrl()).deleteVacation(slug)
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
    suspend fun listShares(slug: String): Result<List<ShareDto>> = runCatching {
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
                label = name?.trim()?.takeIf { it.isNotBlank() },
                scope = scope,
                expiresIn = expiresIn ?: "30d",
                pin = pin?.trim()?.takeIf { it.isNotBlank() },
                email = email?.trim()?.takeIf { it.isNotBlank() },
            ),
        )
    }

    suspend fun revokeShare(slug: String, id: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).revokeShare(slug, id); Unit
    }

    /**
     * Repository for share decisions and presence calls on the API. Each call
     * resolves the base URL first and wraps any failure in the returned [Result].
     */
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
        apiClient.api(baseUrl()).reportPresence(slug, PresenceReportRequest(lat = lat, lng = lng, accuracy = accuracy))
    }

    /** Clear the reported presence. */
    suspend fun clearPresence(slug: String): Result<Unit> = runCatching {
        // Clearing goes through the same report endpoint as a position, sending only clear = true
        // and no coordinates.
        apiClient.api(baseUrl()).reportPresence(slug, PresenceReportRequest(clear = true))
    }

    /**
     * Every method resolves baseUrl() per call and returns thrown exceptions as Result.failure.
     */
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

    suspend fun photos(slug: String, manage: Boolean = false): Result<PhotosResponse> = runCatching {
        val base = baseUrl()
        val resp = apiClient.api(base).photos(slug, scope = if (manage) "manage" else null)
        // With several uploaders, credit each photo with its uploader's emoji and name.
        if (resp.uploaders.size > 1) {
            resp.copy(photos = resp.photos.map { p ->
                val u = p.by?.let { resp.uploaders[it] }
                if (u != null) {
                    // Blank names are dropped, so a credit may be just the emoji; with no emoji
                    // and a blank name it becomes an empty string.
                    p.copy(byLabel = listOfNotNull(u.emoji, u.name.ifBlank { null }).joinToString(" "))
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
            .setDayLabel(slug, DayLabelRequest(dayKey = dayKey, label = label?.trim()?.takeIf { it.isNotBlank() }))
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
        ).photo ?: error("no photo in the reply")
    }

    /**
     * This is the configured URL from settings, independent of signedInHost, which is null when
     * signed out.
     */
    val serverUrl: Flow<String> = settings.flow.map { it.baseUrl }

    /** The server URL the user is signed in to, or null when signed out. */
    fun signedInHost(): String? = apiClient.authorizedHost

    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn()

    fun signedInEmail(): String? = tokenStore.getEmail()

    /** Clear local sign-in state. */
    fun logout() {
        tokenStore.clear()
        // Leaving the authenticated host.
        apiClient.authorizedHost = null
    }

    /** Sign out on the server (failures ignored) and locally. */
    suspend fun signOut() {
        // Server errors are swallowed so the local state below is cleared even when the server is
        // unreachable.
        runCatching { apiClient.api(baseUrl()).logoutSession() }
        tokenStore.clear()
        apiClient.authorizedHost = null
    }

    /** Apply a bulk action to the given photos. Returns the changed count. */
    suspend fun bulkPhotos(slug: String, action: String, ids: List<String>): Result<Int> =
        runCatching { apiClient.api(baseUrl()).bulkPhotos(slug, BulkRequest(action, ids)).changed }

    /**
     * Compress then upload one selected media item into the given folder slug. Reading and
     * compression run on the IO dispatcher; [idempotencyKey] is passed along with the upload.
     */
    suspend fun upload(
        slug: String,
        contentUri: Uri,
        displayName: String,
        idempotencyKey: String,
    ): Result<UploadResponse> = runCatching {
        // Exceptions thrown on the IO dispatcher propagate back into runCatching and come out as a
        // failed Result.
        withContext(Dispatchers.IO) {
            val resolver = appContext.contentResolver
            // Re-read the ORIGINAL bytes (GPS/orientation) rather than the
            // EXIF-stripped picker copy; fall back to the picker copy if unresolvable.
            val sourceBytes = readOriginalBytes(resolver, contentUri)
            // Falls back to JPEG when the resolver reports no type.
            val mime = resolver.getType(contentUri) ?: "image/jpeg"
            // Quality is read from settings at each upload, so a changed setting applies to the
            // next upload.
            val tier = UploadQuality.from(settings.flow.first().uploadQuality)
            val result = ImageCompressor.compress(
                resolver,
                contentUri,
                sourceBytes,
                displayName,
                mime,
                tier,
                appContext.cacheDir,
            )
            apiClient.api(baseUrl()).upload(
                slug = slug,
                fileName = result.fileName,
                contentType = result.mimeType,
                bytes = result.bytes,
                idempotencyKey = idempotencyKey,
            )
        }
    }

    /**
     * Read the original full-resolution bytes for [uri]. On API 29+, request the
     * ORIGINAL from MediaStore (bypassing the EXIF-stripping the picker applies);
     * otherwise open the URI directly. Falls back to the picker copy on any failure.
     */
    private fun readOriginalBytes(resolver: ContentResolver, uri: Uri): ByteArray {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // A null stream or any exception here (including missing permission for the
                // original) falls through to the plain read below; the return exits
                // readOriginalBytes directly.
                resolver.openInputStream(MediaStore.setRequireOriginal(uri))?.use { return it.readBytes() }
            } catch (_: Exception) {
            }
        }
        // The thrown IllegalStateException becomes a failed Result through runCatching in upload.
        return resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("could not open $uri")
    }
}
