package pics.waypoint.companion.data.net

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

internal const val HEADER_DEVICE_MAKE = "X-Device-Make"
internal const val HEADER_DEVICE_MODEL = "X-Device-Model"
internal const val HEADER_DEVICE_OS = "X-Device-OS"

internal const val HEADER_DEVICE_APP_VERSION = "X-Device-AppVersion"

internal const val HEADER_APP_VERSION_CODE = "X-App-VersionCode"

internal const val HTTP_UPGRADE_REQUIRED = 426

/**
 * Decorates every outbound request from the policy. Every request carries the versionCode when
 * known. The bearer token and the device headers are attached only when the token is present AND
 * the request's host matches the token's authorized host (case-insensitively), so the token is
 * never sent to a host it was not meant for. A request that already set its own `Authorization`
 * keeps it.
 */
internal val WaypointRequestPolicy =
    createClientPlugin("WaypointRequestPolicy", ::WaypointRequestPolicyConfig) {
        val policy = pluginConfig
        onRequest { request, _ ->
            if (policy.appVersionCode.isNotBlank()) {
                // Sent to every host, including ones the token is not authorized for, because it
                // carries no credential.
                request.headers.append(HEADER_APP_VERSION_CODE, policy.appVersionCode)
            }
            val token = policy.token()?.takeIf { it.isNotBlank() } ?: return@onRequest
            // A blank authorized host counts as absent, so nothing token-bound is ever attached
            // when it is unset.
            val authorized = policy.authorizedHost()?.takeIf { it.isNotBlank() } ?: return@onRequest
            // Exact host comparison, so a subdomain or a different port's host string does not
            // match; a request with no authorized host or no token also never gets device headers.
            if (!request.url.host.equals(authorized, ignoreCase = true)) return@onRequest
            // A caller-supplied Authorization wins, but device headers below are still appended
            // for a matching host.
            if (request.headers[HttpHeaders.Authorization] == null) {
                request.headers.append(HttpHeaders.Authorization, "Bearer $token")
            }
            policy.device?.let { device ->
                request.headers.append(HEADER_DEVICE_MAKE, headerSafe(device.make))
                request.headers.append(HEADER_DEVICE_MODEL, headerSafe(device.model))
                request.headers.append(HEADER_DEVICE_OS, headerSafe(device.os))
                request.headers.append(HEADER_DEVICE_APP_VERSION, headerSafe(device.appVersion))
            }
        }
    }

/** Printable-ASCII header value: blanks become "unknown", other characters '?', capped at 80 chars. */
internal fun headerSafe(value: String?) =
    ((value?.trim() ?: "").ifEmpty { "unknown" })
        .map { if (it.code in 0x20..0x7E) it else '?' }
        .joinToString("")
        .take(80)

/**
 * Update gate as a Ktor response hook. A 426 whose body carries `"update_required"` is the server's
 * structured "upgrade the app": the body is decoded as [AppVersionResponse] and handed to
 * [onUpdateRequired]. The response is only observed, not intercepted. A 426 without the marker is
 * ignored, and any failure while reading, decoding or handing off is swallowed.
 */
internal fun HttpClientConfig<*>.waypointUpdateGate(onUpdateRequired: (AppVersionResponse) -> Unit) {
    install(ResponseObserver) {
        // Only 426 responses reach the observer; other statuses cost no body read here.
        filter { it.response.status.value == HTTP_UPGRADE_REQUIRED }

        onResponse { response ->
            runCatching {
                // Reading the body here happens inside runCatching, so an unreadable body simply
                // skips the hand-off.
                val body = response.bodyAsText()
                // Marker-scoped: only the structured update-required 426 carries this operation name.
                if (body.contains("\"update_required\"")) {
                    // A body that has the marker but fails to decode is dropped silently rather
                    // than surfacing an error.
                    onUpdateRequired(WaypointJson.decodeFromString(AppVersionResponse.serializer(), body))
                }
            }
        }
    }
}
