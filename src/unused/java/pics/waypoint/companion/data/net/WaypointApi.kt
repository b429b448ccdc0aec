package pics.waypoint.companion.data.net

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit definitions for the Waypoint Companion mobile API. All paths are
 * relative to the server base URL.
 */
interface WaypointApi {

    // ── Session / auth ────────────────────────────────────────────────
    @POST("api/mobile/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /** Ends the server side of the session. */
    @POST("api/mobile/session/logout")
    suspend fun logoutSession(): LogoutResponse

    /** Deletes a user; a DELETE request that carries a body. */
    @HTTP(method = "DELETE", path = "api/mobile/admin/users", hasBody = true)
    suspend fun deleteAdminUser(@Body body: AdminUserDelete): AdminUsersResponse

    /** Current user profile. */
    @GET("api/mobile/me")
    suspend fun me(): MeResponse

    // ── Vacations ─────────────────────────────────────────────────────
    @GET("api/mobile/vacations")
    suspend fun vacations(): VacationsResponse

    /**
     * Shares its path with vacations; GET lists trips and POST creates one.
     */
    @POST("api/mobile/vacations")
    suspend fun createVacation(@Body body: CreateVacationRequest): CreateVacationResponse

    /**
     * This path shares its shape with the fixed routes above and below, so a slug equal to a fixed
     * segment such as "vacations" or "trash" would address that route instead of a trip.
     */
    @GET("api/mobile/{slug}")
    suspend fun vacationHeader(@Path("slug") slug: String): VacationHeaderDto

    /** Delete a trip. */
    @DELETE("api/mobile/{slug}")
    suspend fun deleteVacation(@Path("slug") slug: String): DeleteVacationResponse

    /** Set or clear a vacation's cover photo. */
    @PATCH("api/mobile/{slug}")
    suspend fun setVacationCover(@Path("slug") slug: String, @Body body: CoverRequest): CoverResponse

    /** Set the label of a day in a vacation. */
    @PATCH("api/mobile/{slug}/day-label")
    suspend fun setDayLabel(
        @Path("slug") slug: String,
        @Body body: DayLabelRequest
    ): DayLabelResponse

    // ── Photos / upload ───────────────────────────────────────────────
    @GET("api/mobile/{slug}/photos")
    suspend fun photos(
        @Path("slug") slug: String,
        @Query("scope") scope: String? = null
    ): PhotosResponse

    /**
     * The file part is sent as multipart form data; the Idempotency-Key header must stay constant
     * across retries of one upload, or a retried request may create a duplicate photo.
     */
    @Multipart
    @POST("api/mobile/{slug}/upload")
    suspend fun upload(
        @Path("slug") slug: String,
        @Part file: MultipartBody.Part,
        /** Lets the server recognise a retried upload; send the same value on every retry. */
        @Header("Idempotency-Key") idempotencyKey: String
    ): UploadResponse

    /** Update a single photo. */
    @PATCH("api/mobile/{slug}/photo/{id}")
    suspend fun patchPhoto(
        @Path("slug") slug: String,
        @Path("id") id: String,
        @Body body: PhotoPatchRequest
    ): PhotoPatchResponse

    /** Bulk photo actions for a multi-selection in one request. */
    @POST("api/mobile/{slug}/photos")
    suspend fun bulkPhotos(
        @Path("slug") slug: String,
        @Body body: BulkRequest
    ): BulkResponse

    /** Permanently delete a trip from the trash. */
    @DELETE("api/mobile/trash")
    suspend fun purgeTrip(@Query("id") id: String): SimpleOkResponse

    /** Remove a member from a trip. */
    @DELETE("api/mobile/{slug}/invites")
    suspend fun removeMember(
        @Path("slug") slug: String,
        @Query("userId") userId: String
    ): SimpleOkResponse

    /** Request an emailed password-reset link. */
    @POST("api/mobile/request-reset")
    suspend fun requestReset(@Body body: RequestResetRequest): SimpleOkResponse

    /** Sign up a new account. */
    @POST("api/mobile/signup")
    suspend fun signup(@Body body: SignupRequest): SignupResponse

    /** Public sign-up state. */
    @GET("api/mobile/signup-status")
    suspend fun signupStatus(): SignupStatusResponse

    /** Trips currently in the trash. */
    @GET("api/mobile/trash")
    suspend fun trash(): TrashResponse

    /** Restore a trashed trip. */
    @POST("api/mobile/trash")
    suspend fun restoreTrip(@Body body: TrashIdRequest): SimpleOkResponse

    /** Who is currently present on a trip. */
    @GET("api/mobile/{slug}/presence")
    suspend fun presence(@Path("slug") slug: String): PresenceResponse

    /**
     * Posts this client's presence for the trip; presence reads the current list with a GET on the
     * same path.
     */
    @POST("api/mobile/{slug}/presence")
    suspend fun reportPresence(
        @Path("slug") slug: String,
        @Body body: PresenceReportRequest
    ): PresenceReportResponse

    // ── Members & shares ──────────────────────────────────────────────
    @GET("api/mobile/{slug}/invites")
    suspend fun listInvites(@Path("slug") slug: String): InvitesResponse

    /**
     * Creates an invite; listInvites and revokeInvite use the same path with GET and DELETE.
     */
    @POST("api/mobile/{slug}/invites")
    suspend fun createInvite(
        @Path("slug") slug: String,
        @Body body: CreateInviteRequest
    ): CreateInviteResponse

    /**
     * Same method and path as removeMember; only the query parameter name, id here and userId
     * there, selects revoking an invite rather than removing a member.
     */
    @DELETE("api/mobile/{slug}/invites")
    suspend fun revokeInvite(
        @Path("slug") slug: String,
        @Query("id") id: String
    ): SimpleOkResponse

    @GET("api/mobile/{slug}/shares")
    suspend fun listShares(@Path("slug") slug: String): SharesResponse

    /**
     * Creates a share link or grant for the trip; listShares reads the same path with GET.
     */
    @POST("api/mobile/{slug}/shares")
    suspend fun createShare(
        @Path("slug") slug: String,
        @Body body: CreateShareRequest
    ): CreateShareResponse

    /** Approve/reject one pending view-request. */
    @POST("api/mobile/{slug}/shares")
    suspend fun decideShare(
        @Path("slug") slug: String,
        @Body body: ShareDecisionRequest
    ): ShareDecisionResponse

    /**
     * Shares are revoked by share id as a query parameter, unlike removeMember, which uses the
     * same DELETE-with-query style on the invites path but keyed by userId.
     */
    @DELETE("api/mobile/{slug}/shares")
    suspend fun revokeShare(
        @Path("slug") slug: String,
        @Query("id") id: String
    ): RevokeShareResponse

    /** Remove a saved share of a vacation. */
    @DELETE("api/mobile/saved-shares")
    suspend fun removeSavedShare(@Query("vacationId") vacationId: String): SimpleOkResponse

    // ── Caption budget ────────────────────────────────────────────────
    @GET("api/mobile/caption-quota")
    suspend fun captionQuota(): CaptionQuotaDto

    // ── Feedback / account ────────────────────────────────────────────
    @POST("api/mobile/feedback")
    suspend fun sendFeedback(@Body body: FeedbackRequest): SimpleOkResponse

    /**
     * Changes the signed-in user's password, so the request carries whatever the server needs to
     * authorise the change.
     */
    @POST("api/mobile/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): ChangePasswordResponse

    // ── Admin ─────────────────────────────────────────────────────────
    @GET("api/mobile/admin/config")
    suspend fun adminConfig(): AdminConfigDto

    /**
     * Returns the full config after the patch, so callers can replace their copy instead of
     * merging.
     */
    @PATCH("api/mobile/admin/config")
    suspend fun setAdminConfig(@Body body: AdminConfigPatch): AdminConfigDto

    /**
     * Lists users; patchAdminUser and deleteAdminUser return the same response type, so the list
     * can be refreshed from either reply.
     */
    @GET("api/mobile/admin/users")
    suspend fun adminUsers(): AdminUsersResponse

    /** Update a user. */
    @PATCH("api/mobile/admin/users")
    suspend fun patchAdminUser(@Body body: AdminUserPatch): AdminUsersResponse

    /**
     * Lists sessions currently online, for the admin views.
     */
    @GET("api/mobile/admin/online")
    suspend fun onlineSessions(): OnlineResponse
}
