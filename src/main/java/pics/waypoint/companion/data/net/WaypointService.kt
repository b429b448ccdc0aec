package pics.waypoint.companion.data.net

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/** The one Json every server-bound client shares (ignore unknown keys, omit nulls on the wire). */
internal val WaypointJson: Json = Json {
    // Lets the server add fields without breaking decoding of existing response types.
    ignoreUnknownKeys = true
    // With explicitNulls off, null properties are left out of encoded JSON instead of written as
    // null.
    explicitNulls = false
}

/**
 * The defaults applied to every server-bound client: the shared [WaypointJson] content negotiation
 * and a response validator that throws [WaypointHttpException] for any non-2xx status (so a 3xx is
 * a failure too), carrying the response body when it can be read.
 */
internal fun HttpClientConfig<*>.waypointDefaults() {
    install(ContentNegotiation) { json(WaypointJson) }
    HttpResponseValidator {
        validateResponse { response ->
            if (!response.status.isSuccess()) {
                // A body that cannot be read leaves detail null; the status and description are
                // still reported.
                val detail = runCatching { response.bodyAsText() }.getOrNull()
                throw WaypointHttpException(
                    response.status.value,
                    detail,
                    "HTTP ${response.status.value} ${response.status.description}",
                )
            }
        }
    }
}
