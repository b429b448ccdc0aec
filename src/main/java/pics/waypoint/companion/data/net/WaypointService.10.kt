package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * All three calls share one endpoint and differ only by HTTP method; each decodes its reply as
 * AdminUsersResponse.
 */
class WaypointService(
    private val http: HttpClient,
) {

  suspend fun adminUsers(): AdminUsersResponse = http.get {
        at("api", "mobile", "admin", "users")
    }.body()

    suspend fun patchAdminUser(body: AdminUserPatch): AdminUsersResponse =
        http.patch {
            method = HttpMethod.Patch
            at("api", "mobile", "admin", "users")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    /**
     * This DELETE carries a JSON body, so its arguments travel in the body rather than the URL.
     */
    suspend fun deleteAdminUser(body: AdminUserDelete): AdminUsersResponse =
        http.delete {
            method = HttpMethod.Delete
            at("api", "mobile", "admin", "users")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()
}
