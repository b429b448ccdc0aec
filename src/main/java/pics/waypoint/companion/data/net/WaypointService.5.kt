package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Each call decodes the reply into its declared type, so a mismatched body throws instead of
 * returning null.
 */
class WaypointService(private val http: HttpClient) {

    suspend fun trash(): TrashResponse =
        http.get { at("api", "mobile", "trash") }.body()

    /**
     * Listing, restore and purge share one trash path; POST carries the id as JSON, DELETE as a
     * query parameter.
     */
    suspend fun restoreTrip(body: TrashIdRequest): SimpleOkResponse =
        http.post { at("api", "mobile", "trash"); contentType(ContentType.Application.Json); setBody(body) }
            .body<SimpleOkResponse>()

    suspend fun purgeTrip(id: String): SimpleOkResponse =
        http.delete { at("api", "mobile", "trash"); parameter("id", id) }.body<SimpleOkResponse>()

    suspend fun setVacationCover(slug: String, body: CoverRequest): CoverResponse =
        http.patch { at("api", "mobile", slug); contentType(ContentType.Application.Json); setBody(body) }
            .body<CoverResponse>()

}
