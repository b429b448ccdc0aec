package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Each call decodes the response with body(), which throws if the reply does not fit the declared
 * return type.
 */
class WaypointService(private val http: HttpClient) {

    /** Removes a member from a waypoint by deleting their invite. */
    suspend fun removeMember(slug: String, userId: String): SimpleOkResponse =
        http.delete { method = HttpMethod.Delete; at("api", "mobile", slug, "invites"); parameter("userId", userId) }.body()

    // -- Admin --

    suspend fun onlineSessions(): OnlineResponse =
        http.get { at("api", "mobile", "admin", "online") }.body()

    /**
     * Same path as setAdminConfig, read with GET instead of PATCH.
     */
    suspend fun adminConfig(): AdminConfigDto =
        http.get { at("api", "mobile", "admin", "config") }.body()

    /**
     * The JSON content type is set so the client serializes the patch as JSON; it returns the full
     * config, the same type adminConfig reads.
     */
    suspend fun setAdminConfig(body: AdminConfigPatch): AdminConfigDto =
        http.patch { method = HttpMethod.Patch; at("api", "mobile", "admin", "config"); contentType(ContentType.Application.Json); setBody(body) }.body()
}
