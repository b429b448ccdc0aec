package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Invite and share calls: revoking a share, listing invites, creating an invite and
// revoking an invite. Each call builds an HTTP request against the mobile API and
// decodes the response body.
class WaypointService(private val http: HttpClient) {

    /**
     * body() throws when the response cannot be decoded into the declared type.
     */
    suspend fun revokeShare(slug: String, id: String): RevokeShareResponse =
        http.delete {
            at("api", "mobile", slug, "shares")
            // The id goes in the query string rather than the path.
            parameter("id", id)
        }.body()

    suspend fun listInvites(slug: String): InvitesResponse =
        http.get {
            at("api", "mobile", slug, "invites")
        }.body()

    suspend fun createInvite(slug: String, body: CreateInviteRequest): CreateInviteResponse =
        http.post {
            at("api", "mobile", slug, "invites")
            // Without a JSON content type, content negotiation has no serializer for the body
            // object and the request fails before sending.
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    suspend fun revokeInvite(slug: String, id: String): SimpleOkResponse =
        http.delete {
            at("api", "mobile", slug, "invites")
            parameter("id", id)
        }.body()

}
