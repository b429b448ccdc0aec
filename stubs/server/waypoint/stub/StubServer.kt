// Stand-in for the app's server (the Waypoint backend), for this machine's tests and runs: the HTTP
// side of the mobile API under api/mobile/ that WaypointService calls, on the JDK's HttpServer,
// with the human-check page, photo bytes and the APK download. In-process: StubServer.start(...);
// standalone: main(--port N --admin email:password [--min-version N] [--latest-version N]).
package waypoint.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class Part(val name: String?, val fileName: String?, val contentType: String, val bytes: ByteArray)

private class Reply(val status: Int, val contentType: String, val bytes: ByteArray)

private fun json(body: JsonObject, status: Int = 200) = Reply(status, "application/json", body.toString().toByteArray())

/** One request: method, decoded path segments and query, headers, body, and the base it came in on. */
private class Call(val ex: HttpExchange, port: Int) {
    val method: String = ex.requestMethod.uppercase()
    val segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val base = "http://" + (header("Host") ?: "127.0.0.1:$port")
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.takeIf { it.isNotBlank() }
    fun obj(): JsonObject = runCatching { Json.parseToJsonElement(String(body)).jsonObject }
        .getOrElse { throw ApiError(400, "bad_json", "The body must be a JSON object") }
}

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, private val store: Store) {
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex, port)
            synchronized(store) { route(call) }
        } catch (e: ApiError) {
            json(JsonObject((e.extra ?: JsonObject(emptyMap())) + buildJsonObject {
                put("error", e.code)
                put("message", e.message)
            }), e.status)
        } catch (e: Exception) {
            json(buildJsonObject { put("error", "server_error"); put("message", e.toString()) }, 500)
        }
        ex.responseHeaders.set("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(c: Call): Reply {
        val s = c.segments
        return when {
            c.method == "GET" && s == listOf("turnstile") -> turnstilePage(store.issueTurnstile())
            // Photo bytes answer with or without the bearer: image loaders may not send it.
            c.method == "GET" && s.size == 3 && s[0] == "media" && s[2] in setOf("thumb", "medium") -> {
                val p = store.media(s[1]) ?: throw ApiError(404, "not_found", "Not found")
                Reply(200, p.contentType, p.bytes)
            }
            c.method == "GET" && c.ex.requestURI.rawPath == store.apkPath && store.apk.isNotEmpty() ->
                Reply(200, "application/vnd.android.package-archive", store.apk)
            s.size >= 2 && s[0] == "api" && s[1] == "mobile" -> api(c, s.drop(2))
            else -> throw ApiError(404, "not_found", "Not found")
        }
    }

    private fun api(c: Call, path: List<String>): Reply {
        val clientCode = c.header("X-App-VersionCode")?.toIntOrNull()
        val route = c.method + " " + path.joinToString("/")
        if (route == "GET app-version") return json(store.appVersion(clientCode, c.base))
        // Builds below the minimum get the structured "update required" answer on every other call.
        if (clientCode != null && clientCode < store.minVersionCode) {
            throw ApiError(426, "update_required", "Please update the app", store.appVersion(clientCode, c.base))
        }
        when (route) {
            "POST login" -> return json(store.login(c.obj()))
            "POST signup" -> return json(store.signup(c.obj()))
            "GET signup-status" -> return json(store.signupStatus())
            "POST request-reset" -> return json(store.requestReset(c.obj()))
        }
        val session = store.auth(c.header("Authorization"), c::header)
        val u = store.user(session)
        val q = c.query
        val answer = when (route) {
            "GET me" -> store.me(u)
            "POST session/logout" -> store.logout(session)
            "POST change-password" -> store.changePassword(u, c.obj())
            "GET caption-quota" -> store.captionQuota(u)
            "POST feedback" -> store.sendFeedback(u, c.obj())
            "GET vacations" -> store.vacations(u, c.base)
            "POST vacations" -> store.createVacation(u, c.obj(), c.base)
            "GET search" -> store.search(u, q["q"].orEmpty(), q["limit"]?.toIntOrNull() ?: 60, q["offset"]?.toIntOrNull() ?: 0, c.base)
            "POST invite/accept" -> store.acceptInvite(u, c.obj())
            "POST transfer/accept" -> store.acceptTransfer(u, c.obj())
            "GET trash" -> store.trash(u)
            "POST trash" -> store.restoreTrip(u, c.obj())
            "DELETE trash" -> store.purgeTrip(u, q["id"])
            "DELETE saved-shares" -> store.removeSavedShare(u, q["vacationId"])
            else -> if (path.firstOrNull() == "admin") admin(c, route, u) else trip(c, path, u)
        }
        return json(answer)
    }

    private fun admin(c: Call, route: String, u: User): JsonObject {
        store.requireAdmin(u)
        return when (route) {
            "GET admin/online" -> store.onlineSessions()
            "GET admin/config" -> store.adminConfig()
            "PATCH admin/config" -> store.setAdminConfig(c.obj())
            "GET admin/users" -> store.adminUsers()
            "PATCH admin/users" -> store.patchAdminUser(u, c.obj())
            "DELETE admin/users" -> store.deleteAdminUser(u, c.obj())
            else -> throw ApiError(404, "not_found", "Not found")
        }
    }

    /** Routes under api/mobile/<slug>/... */
    private fun trip(c: Call, path: List<String>, u: User): JsonObject {
        val slug = path.firstOrNull() ?: throw ApiError(404, "not_found", "Not found")
        val q = c.query
        return when (c.method + " " + path.drop(1).joinToString("/").replace(Regex("^photo/[^/]+$"), "photo/:id")) {
            "GET " -> store.vacationHeader(u, slug)
            "DELETE " -> store.deleteVacation(u, slug)
            "PATCH " -> store.setCover(u, slug, c.obj(), c.base)
            "PATCH day-label" -> store.setDayLabel(u, slug, c.obj())
            "GET photos" -> store.photos(u, slug, q["scope"], c.base)
            "POST photos" -> store.bulkPhotos(u, slug, c.obj())
            "POST upload" -> store.upload(u, slug, c.header("Idempotency-Key"), filePart(c))
            "PATCH photo/:id" -> store.patchPhoto(u, slug, path[2], c.obj(), c.base)
            "GET shares" -> store.listShares(u, slug)
            // One path for both: a decision names an action, a new link does not.
            "POST shares" -> c.obj().let { if (it.containsKey("action")) store.decideShare(u, slug, it) else store.createShare(u, slug, it, c.base) }
            "DELETE shares" -> store.revokeShare(u, slug, q["id"])
            "GET invites" -> store.listInvites(u, slug)
            "POST invites" -> store.createInvite(u, slug, c.obj(), c.base)
            "DELETE invites" -> store.deleteInvite(u, slug, q["id"], q["userId"])
            "GET presence" -> store.presence(u, slug)
            "POST presence" -> store.reportPresence(u, slug, c.obj())
            else -> throw ApiError(404, "not_found", "Not found")
        }
    }

    private fun filePart(c: Call): Part {
        val parts = parseMultipart(c.header("Content-Type"), c.body)
        return parts.firstOrNull { it.name == "file" } ?: parts.firstOrNull { it.fileName != null }
            ?: throw ApiError(400, "missing_file", "No file part")
    }

    companion object {
        fun start(
            port: Int = 0,
            adminEmail: String,
            adminPassword: String,
            minVersionCode: Int = 0,
            latestVersionCode: Int = 0,
        ): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "waypoint-stub").apply { isDaemon = true } }
            val server = StubServer(http, pool, Store(adminEmail, adminPassword, minVersionCode, latestVersionCode))
            http.createContext("/") { ex -> try { server.handle(ex) } finally { ex.close() } }
            http.executor = pool
            http.start()
            return server
        }
    }
}

/**
 * The human-check page that the app's TurnstileChallenge shows in its WebView at <base>/turnstile.
 * The app registers a JavaScript interface named `WaypointTurnstile`; the page passes it the token
 * with `WaypointTurnstile.onToken(token)`. The token also stands in the `data-token` attribute, for
 * a host that runs no JavaScript. Each load issues a new single-use token, valid for five minutes.
 */
private fun turnstilePage(token: String) = Reply(
    200, "text/html; charset=utf-8",
    """
    <!doctype html>
    <html><head><meta name="viewport" content="width=device-width, initial-scale=1"></head>
    <body><div id="turnstile" data-token="$token">Verified</div>
    <script>if (window.WaypointTurnstile) WaypointTurnstile.onToken("$token");</script>
    </body></html>
    """.trimIndent().toByteArray(),
)

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

/** The parts of a multipart/form-data body. */
fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
        ?: throw ApiError(400, "bad_multipart", "Expected multipart/form-data")
    val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<Part>()
    // The first delimiter may open the body, without the line break before it.
    var at = indexOf(body, delimiter.copyOfRange(2, delimiter.size), 0).takeIf { it >= 0 }?.plus(delimiter.size - 2) ?: return parts
    while (at + 2 <= body.size && !(body[at] == '-'.code.toByte() && body[at + 1] == '-'.code.toByte())) {
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), at)
        val end = if (headEnd < 0) -1 else indexOf(body, delimiter, headEnd + 4)
        if (end < 0) break
        val headers = String(body, at, headEnd - at, Charsets.ISO_8859_1).lines().filter { ':' in it }
            .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val disposition = headers.filter { it.first == "content-disposition" }.joinToString("; ") { it.second }
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            ?.replace("%0A", "\n")?.replace("%0D", "\r")?.replace("%22", "\"")
        parts += Part(
            name = Regex("(?:^|;)\\s*name=\"?([^\";]*)").find(disposition)?.groupValues?.get(1),
            fileName = fileName,
            contentType = headers.firstOrNull { it.first == "content-type" }?.second ?: "application/octet-stream",
            bytes = body.copyOfRange(headEnd + 4, end),
        )
        at = end + delimiter.size
    }
    return parts
}

/** Standalone: `--port N --admin email:password [--min-version N] [--latest-version N]`, on 127.0.0.1. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("--port")?.toIntOrNull()
    val admin = arg("--admin")?.takeIf { ':' in it }
    if (port == null || admin == null) {
        System.err.println("usage: --port N --admin email:password [--min-version N] [--latest-version N]")
        kotlin.system.exitProcess(2)
    }
    val server = StubServer.start(
        port = port,
        adminEmail = admin.substringBefore(':'),
        adminPassword = admin.substringAfter(':'),
        minVersionCode = arg("--min-version")?.toIntOrNull() ?: 0,
        latestVersionCode = arg("--latest-version")?.toIntOrNull() ?: 0,
    )
    println("Waypoint stub server on ${server.baseUrl}")
    Thread.currentThread().join()
}
