package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.takeFrom

class WaypointService(
    private val http: HttpClient,
    baseUrl: String,
) {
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
     * Inline and reified so setBody keeps the static type T for JSON serialization.
     */
    private inline fun <reified T> HttpRequestBuilder.jsonBody(body: T) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    suspend fun login(body: LoginRequest): LoginResponse {
        val resp =
            http
                .post {
                    at("api", "mobile", "login")
                    jsonBody(body)
                }
        return resp.body()
    }

    suspend fun signup(body: SignupRequest): SignupResponse {
        val resp =
            http
                .post {
                    at("api", "mobile", "signup")
                    jsonBody(body)
                }
        return resp.body()
    }

    suspend fun signupStatus(): SignupStatusResponse {
        val resp: HttpResponse = http.get { at("api", "mobile", "signup-status") }
        return resp.body()
    }

    suspend fun appVersion(): AppVersionResponse {
        val resp: HttpResponse = http.get { at("api", "mobile", "app-version") }
        return resp.body()
    }

}
