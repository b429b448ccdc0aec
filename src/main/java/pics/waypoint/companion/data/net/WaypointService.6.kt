package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class WaypointService(private val http: HttpClient) {

    /** POST /api/mobile/:slug/photos */
    suspend fun bulkPhotos(slug: String, body: BulkRequest): BulkResponse {
        return http.post { at("api", "mobile", slug, "photos"); contentType(ContentType.Application.Json); setBody(body) }.body()
    }

    /** POST /api/mobile/:slug/upload */
    suspend fun upload(slug: String, fileName: String, contentType: String, bytes: ByteArray, idempotencyKey: String): UploadResponse {
        val resp = http.post {
            at("api", "mobile", slug, "upload")
            // A retry of the same upload should pass the same key as the first attempt, so the
            // server can recognise it as a repeat.
            header("Idempotency-Key", idempotencyKey)
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The part key carries its own quote characters.
                        append("\"file\"", bytes, Headers.build {
                            // This is the caller's content type string, sent as given.
                            append(HttpHeaders.ContentType, contentType)
                            // Percent-encode line breaks and quotes so the file name
                            // cannot break out of the Content-Disposition header.
                            val safeName = fileName
                                .replace("\n", "%0A")
                                .replace("\r", "%0D")
                                .replace("\"", "%22")
                            // For example, a name a"b\n.jpg is sent as filename="a%22b%0A.jpg".
                            // Only these three characters are replaced; all others pass through
                            // unchanged.
                            append(HttpHeaders.ContentDisposition, "filename=\"$safeName\"")
                        })
                    }
                )
            )
        }
        return resp.body()
    }

    /** POST /api/mobile/session/logout */
    suspend fun logoutSession(): LogoutResponse =
        http.post { at("api", "mobile", "session", "logout") }.body()

    /** GET /api/mobile/:slug/shares */
    suspend fun listShares(slug: String): SharesResponse =
        http.get { at("api", "mobile", slug, "shares") }.body()
}
