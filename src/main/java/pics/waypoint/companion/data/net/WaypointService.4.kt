package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class WaypointService(private val http: HttpClient) {

    /**
     * body() decodes into the declared return type and throws if the response cannot be read as
     * it.
     */
    suspend fun vacations(): VacationsResponse =
        http.get { at("api", "mobile", "vacations") }.body()

    /**
     * limit and offset are always sent, so a bare search asks for the first 60 results.
     */
    suspend fun search(q: String, limit: Int = 60, offset: Int = 0): SearchResponse =
        http.get {
            at("api", "mobile", "search")
            parameter("q", q)
            parameter("limit", limit)
            parameter("offset", offset)
        }.body()

    suspend fun acceptInvite(body: TokenRequest): AcceptInviteResponse =
        http.post {
            at("api", "mobile", "invite", "accept")
            // Set before setBody so content negotiation picks a JSON serializer for the request
            // body.
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    suspend fun acceptTransfer(body: TokenRequest): AcceptTransferResponse =
        http.post {
            at("api", "mobile", "transfer", "accept")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

}
