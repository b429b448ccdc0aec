package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * createShare and decideShare post to the same shares path, so only the JSON body tells the two
 * requests apart. Each call suspends until the reply is decoded into its response type, and fails
 * there if it cannot be.
 */
class WaypointService(private val http: HttpClient) {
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
}
