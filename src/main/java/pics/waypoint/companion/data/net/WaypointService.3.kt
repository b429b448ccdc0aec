package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Each call suspends until the response is read and decoded into the declared type.
 */
class WaypointService(private val http: HttpClient) {

    suspend fun requestReset(body: RequestResetRequest) = http.post {
        method = HttpMethod.Post
        at("api", "mobile", "request-reset")
        // Declaring the body as JSON lets the client pick a JSON serializer for the request object
        // passed to setBody.
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<SimpleOkResponse>()

    suspend fun me(): MeResponse =
        http.get { at("api", "mobile", "me") }.body()

    suspend fun captionQuota(): CaptionQuotaDto =
        http.get { at("api", "mobile", "caption-quota") }.body()

    suspend fun sendFeedback(body: FeedbackRequest) = http.post {
        method = HttpMethod.Post
        at("api", "mobile", "feedback")
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body<SimpleOkResponse>()
}
