/*
 * Turns the app's mobile JSON API into suspend functions on a caller-supplied Ktor HttpClient.
 * waypointDefaults sets up such a client: the shared WaypointJson encodes request objects and
 * decodes responses, and a validator turns any non-2xx status into a WaypointHttpException. Each
 * WaypointService method resolves its path segments under one parsed base URL, adds a JSON body,
 * query parameters or a multipart body as needed, and decodes the response into a typed result.
 * When the client carries those defaults, a failed status throws from the validator before any
 * decoding starts. The only state the service keeps is the client and the base URL.
 */
package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The one Json every server-bound client shares (ignore unknown keys, omit nulls on the wire). */
internal val WaypointJson: Json = Json {
    // Unknown keys in a response are skipped rather than failing decoding, so extra server fields
    // do not break the DTOs.
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and a missing field for a nullable property
    // without a default decodes as null.
    explicitNulls = false
}

/**
 * The defaults applied to every server-bound client: the shared [WaypointJson] content negotiation
 * and a response validator that throws [WaypointHttpException] for any non-2xx status (so a 3xx is
 * a failure too), carrying the response body when it can be read.
 */
internal fun HttpClientConfig<*>.waypointDefaults() {
    // This one registration serves both directions: objects passed to setBody are encoded with
    // WaypointJson, and body() results are decoded with it.
    install(ContentNegotiation) { json(WaypointJson) }
    HttpResponseValidator {
        // The validator runs on each response before body() returns, so a failing status never
        // reaches DTO decoding.
        validateResponse { response ->
            if (!response.status.isSuccess()) {
                // Reading the body can fail on its own; runCatching turns that into a null detail,
                // so the status error is still thrown instead of the read error.
                val detail = runCatching { response.bodyAsText() }.getOrNull()
                // For example, a 404 produces status 404, the body text (if readable) as detail,
                // and the message "HTTP 404 Not Found".
                throw WaypointHttpException(
                    response.status.value,
                    detail,
                    "HTTP ${response.status.value} ${response.status.description}",
                )
            }
        }
    }
}


/**
 * Each method sends exactly one request, with no retry or caching. The caller owns the HttpClient
 * and its configuration.
 */
class WaypointService(
    private val http: HttpClient,
    baseUrl: String,
) {
    /**
     * Parsed once in init and copied into every request by at().
     */
    private val base: Url

    init {
        require(
            baseUrl.startsWith("http://", ignoreCase = true) ||
                baseUrl.startsWith("https://", ignoreCase = true),
        ) { "Expected URL scheme 'http' or 'https' but no scheme was found for $baseUrl" }
        base = Url(baseUrl)
    }

    // Points the request at the base URL and appends each segment as its own path part.
    private fun HttpRequestBuilder.at(vararg segments: String) {
        url {
            takeFrom(base)
            appendPathSegments(segments.asList())
        }
    }

    /**
     * Setting the JSON content type before setBody lets ContentNegotiation choose the JSON
     * converter. Because the function is reified, setBody still sees the concrete type T when it
     * serializes.
     */
    private inline fun <reified T> HttpRequestBuilder.jsonBody(body: T) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Posts credentials as JSON and decodes LoginResponse. A non-2xx status throws from the
     * validator instead of returning.
     */
    suspend fun login(body: LoginRequest): LoginResponse {
        return http
            .post {
                at("api", "mobile", "login")
                jsonBody(body)
            }.body()
    }

    suspend fun signup(body: SignupRequest): SignupResponse {
        return http
            .post {
                at("api", "mobile", "signup")
                jsonBody(body)
            }.body()
    }

    suspend fun signupStatus(): SignupStatusResponse {
        // A plain GET with no body or parameters. The response decodes straight into
        // SignupStatusResponse.
        return http.get { at("api", "mobile", "signup-status") }.body()
    }

    suspend fun appVersion(): AppVersionResponse {
        return http.get { at("api", "mobile", "app-version") }.body()
    }

    /**
     * The return type is inferred, so the explicit body<SimpleOkResponse>() type argument is what
     * fixes the result type.
     */
    suspend fun requestReset(body: RequestResetRequest) = http.post {
        method = HttpMethod.Post
        at("api", "mobile", "request-reset")
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<SimpleOkResponse>()

    suspend fun me(): MeResponse =
        http.get { at("api", "mobile", "me") }.body()

    suspend fun captionQuota(): CaptionQuotaDto =
        http.get { at("api", "mobile", "caption-quota") }.body()

    /**
     * Same request shape as requestReset: a JSON POST whose reply decodes as SimpleOkResponse.
     */
    suspend fun sendFeedback(body: FeedbackRequest) = http.post {
        method = HttpMethod.Post
        at("api", "mobile", "feedback")
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<SimpleOkResponse>()

    suspend fun vacations(): VacationsResponse =
        http.get { at("api", "mobile", "vacations") }.body()

    /**
     * All three values go out as query parameters, so search("rome") requests
     * .../search?q=rome&limit=60&offset=0. Ktor URL-encodes q.
     */
    suspend fun search(q: String, limit: Int = 60, offset: Int = 0): SearchResponse =
        http.get {
            at("api", "mobile", "search")
            parameter("q", q)
            parameter("limit", limit)
            parameter("offset", offset)
        }.body()

    /**
     * Invite and transfer acceptance both post a TokenRequest but go to different paths and return
     * different response types.
     */
    suspend fun acceptInvite(body: TokenRequest): AcceptInviteResponse =
        http.post {
            at("api", "mobile", "invite", "accept")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    suspend fun acceptTransfer(body: TokenRequest): AcceptTransferResponse =
        http.post {
            at("api", "mobile", "transfer", "accept")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    suspend fun trash(): TrashResponse =
        http.get { at("api", "mobile", "trash") }.body()

    /**
     * Same path as trash() and purgeTrip; the HTTP method chooses the action. POST with a JSON id
     * restores the trip, and DELETE with an id query removes it.
     */
    suspend fun restoreTrip(body: TrashIdRequest): SimpleOkResponse =
        http.post { at("api", "mobile", "trash"); contentType(ContentType.Application.Json); setBody(body) }
            .body<SimpleOkResponse>()

    suspend fun purgeTrip(id: String): SimpleOkResponse =
        http.delete { at("api", "mobile", "trash"); parameter("id", id) }.body<SimpleOkResponse>()

    /**
     * The slug goes in as the single segment right after "mobile", so the PATCH targets
     * /api/mobile/<slug>.
     */
    suspend fun setVacationCover(slug: String, body: CoverRequest): CoverResponse =
        http.patch { at("api", "mobile", slug); contentType(ContentType.Application.Json); setBody(body) }
            .body<CoverResponse>()

    /** POST /api/mobile/:slug/photos */
    suspend fun bulkPhotos(slug: String, body: BulkRequest): BulkResponse {
        return http.post { at("api", "mobile", slug, "photos"); contentType(ContentType.Application.Json); setBody(body) }.body()
    }

    /** POST /api/mobile/:slug/upload */
    suspend fun upload(slug: String, fileName: String, contentType: String, bytes: ByteArray, idempotencyKey: String): UploadResponse {
        // No content type is set here; MultiPartFormDataContent supplies multipart/form-data with
        // its own boundary.
        return http.post {
            at("api", "mobile", slug, "upload")
            // The caller supplies this key, so a retried upload can send the same value again.
            header("Idempotency-Key", idempotencyKey)
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The raw bytes become a single form part. The header block below sets
                        // that part's headers.
                        append("\"file\"", bytes, Headers.build {
                            // The caller's content type string is passed on unchanged as the
                            // part's type.
                            append(HttpHeaders.ContentType, contentType)
                            // Percent-encode line breaks and quotes so the file name
                            // cannot break out of the Content-Disposition header.
                            val safeName = fileName
                                .replace("\n", "%0A")
                                .replace("\r", "%0D")
                                .replace("\"", "%22")
                            // The header gets the escaped name, so a name like a"b.jpg is sent as
                            // filename="a%22b.jpg".
                            append(HttpHeaders.ContentDisposition, "filename=\"$safeName\"")
                        })
                    }
                )
            )
        }.body()
    }

    /** POST /api/mobile/session/logout */
    suspend fun logoutSession(): LogoutResponse =
        http.post { at("api", "mobile", "session", "logout") }.body()

    /** GET /api/mobile/:slug/shares */
    suspend fun listShares(slug: String): SharesResponse =
        http.get { at("api", "mobile", slug, "shares") }.body()

    /** Posts a new share request as JSON to the shares endpoint of [slug]. */
    suspend fun createShare(slug: String, body: CreateShareRequest): CreateShareResponse =
        http.post { at("api", "mobile", slug, "shares"); contentType(ContentType.Application.Json); setBody(body) }.body()
    /** Posts a share decision as JSON to the shares endpoint of [slug]. */
    suspend fun decideShare(slug: String, body: ShareDecisionRequest): ShareDecisionResponse =
        http.post { at("api", "mobile", slug, "shares"); contentType(ContentType.Application.Json); setBody(body) }.body()
    /** Reads the presence state of [slug]. */
    suspend fun presence(slug: String): PresenceResponse =
        http.get { at("api", "mobile", slug, "presence") }.body()
    /** Posts a presence report as JSON to the presence endpoint of [slug]. */
    suspend fun reportPresence(slug: String, body: PresenceReportRequest): PresenceReportResponse =
        http.post { at("api", "mobile", slug, "presence"); contentType(ContentType.Application.Json); setBody(body) }.body()

    // Invite and share calls: revoking a share, listing invites, creating an invite and
    // revoking an invite. Each call builds an HTTP request against the mobile API and
    // decodes the response body.
    suspend fun revokeShare(slug: String, id: String): RevokeShareResponse =
        http.delete {
            // The share to revoke is identified by an id query parameter rather than a path
            // segment.
            at("api", "mobile", slug, "shares")
            parameter("id", id)
        }.body()

    suspend fun listInvites(slug: String): InvitesResponse =
        http.get {
            // The response decodes into InvitesResponse.
            at("api", "mobile", slug, "invites")
        }.body()

    suspend fun createInvite(slug: String, body: CreateInviteRequest): CreateInviteResponse =
        http.post {
            // createInvite and listInvites share this path; POST with a JSON body creates an
            // invite, and GET lists them.
            at("api", "mobile", slug, "invites")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    suspend fun revokeInvite(slug: String, id: String): SimpleOkResponse =
        http.delete {
            at("api", "mobile", slug, "invites")
            // revokeInvite selects an invite by id, while removeMember uses a userId query on the
            // same path.
            parameter("id", id)
        }.body()

    /** Removes a member from a waypoint by deleting their invite. */
    suspend fun removeMember(slug: String, userId: String): SimpleOkResponse =
        http.delete { method = HttpMethod.Delete; at("api", "mobile", slug, "invites"); parameter("userId", userId) }.body()

    // -- Admin --

    suspend fun onlineSessions(): OnlineResponse =
        http.get { at("api", "mobile", "admin", "online") }.body()

    /**
     * Reads the config as AdminConfigDto. setAdminConfig below returns the same type after
     * patching.
     */
    suspend fun adminConfig(): AdminConfigDto =
        http.get { at("api", "mobile", "admin", "config") }.body()

    /**
     * Sends an AdminConfigPatch as JSON and decodes the config the server returns.
     */
    suspend fun setAdminConfig(body: AdminConfigPatch): AdminConfigDto =
        http.patch { method = HttpMethod.Patch; at("api", "mobile", "admin", "config"); contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun adminUsers(): AdminUsersResponse = http.get {
        at("api", "mobile", "admin", "users")
    }.body()

    /**
     * The patch goes to the users collection path, with no id in the URL. The user it targets is
     * carried in the JSON body, and the reply decodes as the users list.
     */
    suspend fun patchAdminUser(body: AdminUserPatch): AdminUsersResponse =
        http.patch {
            method = HttpMethod.Patch
            at("api", "mobile", "admin", "users")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    /**
     * Unlike the other deletes, which use query parameters, this DELETE carries a JSON body that
     * names the user.
     */
    suspend fun deleteAdminUser(body: AdminUserDelete): AdminUsersResponse =
        http.delete {
            method = HttpMethod.Delete
            at("api", "mobile", "admin", "users")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    // -- Trips, photos and account --

    /** POST /api/mobile/vacations */
    suspend fun createVacation(body: CreateVacationRequest): CreateVacationResponse =
        http.post { at("api", "mobile", "vacations"); contentType(ContentType.Application.Json); setBody(body) }.body()

    /** GET /api/mobile/:slug */
    suspend fun vacationHeader(slug: String): VacationHeaderDto =
        http.get { at("api", "mobile", slug) }.body()

    /** DELETE /api/mobile/:slug (moves the trip to the trash) */
    suspend fun deleteVacation(slug: String): DeleteVacationResponse =
        http.delete { at("api", "mobile", slug) }.body()

    /** PATCH /api/mobile/:slug/day-label */
    suspend fun setDayLabel(slug: String, body: DayLabelRequest): DayLabelResponse =
        http.patch { at("api", "mobile", slug, "day-label"); contentType(ContentType.Application.Json); setBody(body) }.body()

    /** GET /api/mobile/:slug/photos, with the optional `scope` query (e.g. "manage"). */
    suspend fun photos(slug: String, scope: String? = null): PhotosResponse =
        http.get { at("api", "mobile", slug, "photos"); scope?.let { parameter("scope", it) } }.body()

    /** PATCH /api/mobile/:slug/photo/:id */
    suspend fun patchPhoto(slug: String, id: String, body: PhotoPatchRequest): PhotoPatchResponse =
        http.patch { at("api", "mobile", slug, "photo", id); contentType(ContentType.Application.Json); setBody(body) }.body()

    /** DELETE /api/mobile/saved-shares?vacationId= */
    suspend fun removeSavedShare(vacationId: String): SimpleOkResponse =
        http.delete { at("api", "mobile", "saved-shares"); parameter("vacationId", vacationId) }.body()

    /** POST /api/mobile/change-password */
    suspend fun changePassword(body: ChangePasswordRequest): ChangePasswordResponse =
        http.post { at("api", "mobile", "change-password"); contentType(ContentType.Application.Json); setBody(body) }.body()
}
