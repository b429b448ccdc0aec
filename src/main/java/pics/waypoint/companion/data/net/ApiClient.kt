package pics.waypoint.companion.data.net

import android.os.Build
import io.ktor.client.HttpClient
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import pics.waypoint.companion.BuildConfig
import pics.waypoint.companion.data.TokenStore
import pics.waypoint.companion.data.UpdateGate

/**
 * Shared OkHttp + Ktor client.
 *
 * An OkHttp interceptor attaches `Authorization: Bearer <token>` only for requests whose host
 * matches [authorizedHost].
 */
class ApiClient(private val tokenStore: TokenStore) {

    /**
     * The token-host allow-list. The bearer is attached ONLY to this host, as an exact
     * (case-insensitive) match. Because every authed request goes through this client, gating it
     * here covers all flows at once. Null (or no token in [tokenStore]) attaches nothing.
     *
     * `@Volatile` so the OkHttp thread sees it promptly.
     */
    @Volatile var authorizedHost: String? = null

    private fun bearerFor(req: Request): String? {
        // A blank token counts as no token, so an empty string never produces a bare "Bearer "
        // header.
        val token = tokenStore.getToken()?.takeIf { it.isNotBlank() } ?: return null
        val allowed = authorizedHost ?: return null // no pairing yet -> never send
        // Only the host is compared. Scheme and port are ignored, so http and https, or any port
        // on the allowed host, receive the token.
        return if (req.url.host.equals(allowed, ignoreCase = true)) token else null
    }

    private val ok: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request()
                val token = bearerFor(req)
                // Never override an explicit Authorization header a caller set deliberately.
                val withAuth = if (token != null && req.header("Authorization") == null) {
                    req.newBuilder().header("Authorization", "Bearer $token").build()
                } else req
                chain.proceed(withAuth)
            }
            // Companion telemetry: device metadata headers, sent only on requests that carry the
            // bearer (same host allow-list), so requests to other hosts never carry them.
            .addInterceptor { chain ->
                val req = chain.request()
                // This re-runs the host and token check instead of looking for an Authorization
                // header. Metadata is therefore added even when a caller set its own header, as
                // long as the host matches and a token exists.
                if (bearerFor(req) == null) {
                    chain.proceed(req)
                } else {
                    val tagged = req.newBuilder()
                        .header(HEADER_DEVICE_MAKE, DEVICE_MAKE)
                        .header(HEADER_DEVICE_MODEL, DEVICE_MODEL)
                        .header(HEADER_DEVICE_OS, DEVICE_OS)
                        .header(HEADER_APP_VERSION, APP_VERSION)
                        .build()
                    chain.proceed(tagged)
                }
            }
            // Version gate: announce this build's versionCode on EVERY request, and on a 426 whose
            // body carries `"update_required"`, block the app via [UpdateGate]. Anything else
            // (non-JSON 426, other error codes, parse failures) passes the response through so the
            // caller's existing error handling runs.
            .addInterceptor { chain ->
                val req = chain.request()
                // Unlike the device headers, this one is added for every host, authed or not.
                val withHeader = req.newBuilder()
                    .header(HEADER_APP_VERSION_CODE, APP_VERSION_CODE)
                    .build()
                val response = chain.proceed(withHeader)
                if (response.code == HTTP_UPGRADE_REQUIRED) {
                    // Any read or decode failure is swallowed here, so a malformed 426 leaves the
                    // app unblocked and the response goes on to the caller's error handling.
                    runCatching {
                        // peekBody reads a copy of at most MAX_GATE_BODY bytes without consuming
                        // the response, so the caller can still read the full body afterwards.
                        val body = response.peekBody(MAX_GATE_BODY).string()
                        if (body.contains("\"update_required\"")) { // cheap literal pin pre-decode
                            val parsed = gateJson.decodeFromString(AppVersionResponse.serializer(), body)
                            UpdateGate.block(
                                UpdateGate.Info(
                                    message = parsed.message,
                                    updateUrl = parsed.updateUrl,
                                    latestVersionName = parsed.latestVersionName,
                                    full = parsed,
                                ),
                            )
                        }
                    }
                }
                // The 426 response is returned unchanged even after blocking, so callers still see
                // the error.
                response
            }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build()
    }

    /** Decoder for the version-gate 426 body. */
    private val gateJson: Json = WaypointJson

    /**
     * Ktor runs on top of the same OkHttp client, so all three interceptors apply to every service
     * call.
     */
    private val http: HttpClient by lazy { waypointHttpClient(ok) }

    @Volatile private var cachedApi: WaypointService? = null
    @Volatile private var cachedBase: String? = null

    /** Normalizes [baseUrl] and memoizes the [WaypointService] for it, so one base URL reuses a
     *  single instance; one caller at a time, so the base and the service are stored together. */
    @Synchronized
    fun api(baseUrl: String): WaypointService {
        val normalized = normalize(baseUrl)
        val current = cachedApi
        if (current != null && cachedBase == normalized) return current
        return WaypointService(http, normalized).also {
            cachedBase = normalized
            cachedApi = it
        }
    }

    companion object {
        // Device-metadata headers for authed requests: make/model/OS/app-version only, sanitized
        // to header-safe printable ASCII.
        private const val HEADER_DEVICE_MAKE = "X-Device-Make"
        private const val HEADER_DEVICE_MODEL = "X-Device-Model"
        private const val HEADER_DEVICE_OS = "X-Device-OS"
        private const val HEADER_APP_VERSION = "X-Device-AppVersion"

        // The build's versionCode, sent on EVERY request (version gate).
        private const val HEADER_APP_VERSION_CODE = "X-App-VersionCode"
        private const val APP_VERSION_CODE: String = BuildConfig.VERSION_CODE.toString()

        // 426 Upgrade Required, the "update required" signal.
        const val HTTP_UPGRADE_REQUIRED = 426

        // Cap on the 426 body read for the version-gate check.
        private const val MAX_GATE_BODY = 16_384L

        private val DEVICE_MAKE = headerSafe(Build.MANUFACTURER)
        private val DEVICE_MODEL = headerSafe(Build.MODEL)
        private val DEVICE_OS = headerSafe("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        private val APP_VERSION = headerSafe(BuildConfig.VERSION_NAME)

        // Header values must be HTTP-header-safe: visible ASCII, bounded length.
        private fun headerSafe(raw: String?): String {
            // Null or whitespace-only input becomes "unknown". Each char outside 32..126 becomes
            // '?', so "Café" turns into "Caf?". The result is then cut to 80 chars.
            val cleaned = (raw ?: "").trim().ifEmpty { "unknown" }
                .map { if (it.code in 32..126) it else '?' }
                .joinToString("")
            return cleaned.take(80)
        }

        // Trim, then append a trailing "/" if there isn't one.
        fun normalize(baseUrl: String): String {
            val u = baseUrl.trim()
            return if (!u.endsWith("/")) "$u/" else u
        }

        /** The [okhttp3.HttpUrl.host] of the normalized [baseUrl] (the token-host gate value), or
         *  null if it isn't a parseable http(s) URL. [okhttp3.HttpUrl.host] is already lowercase. */
        fun hostOf(baseUrl: String): String? = normalize(baseUrl).toHttpUrlOrNull()?.host
    }
}
