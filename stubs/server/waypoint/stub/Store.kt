// Stand-in for the app's server (the Waypoint backend), for this machine's tests and runs: the
// in-memory accounts, sessions, trips, photos, members, invites, share links and presence behind
// the mobile API, and the work each call does on them. Callers hold the store's lock.
package waypoint.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** An error answer: the HTTP status and `{"error": code, "message": ...}`, plus [extra] fields. */
class ApiError(val status: Int, val code: String, message: String = code, val extra: JsonObject? = null) :
    Exception(message)

private fun notFound(): Nothing = throw ApiError(404, "not_found", "Not found")
private fun forbidden(): Nothing = throw ApiError(403, "forbidden", "Not allowed")
private fun bad(code: String, message: String = code): Nothing = throw ApiError(400, code, message)

fun iso(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString()
private fun now(): Instant = Instant.now()
private val random = SecureRandom()
private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(16)
private fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
private fun hash(salt: String, password: String) = sha256((salt + password).toByteArray())

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val DAY = Regex("\\d{4}-\\d{2}-\\d{2}")
private const val GIB = 1024L * 1024 * 1024
private const val CAPTIONS_PER_MONTH = 100
private const val ONLINE_WINDOW_SECONDS = 150
private val PRESENCE_TTL: Duration = Duration.ofMinutes(15)
private val PRESENCE_MIN_GAP: Duration = Duration.ofSeconds(5)
private val TRASH_KEEP: Duration = Duration.ofDays(30)
private val INVITE_KEEP: Duration = Duration.ofDays(14)
private val TURNSTILE_KEEP: Duration = Duration.ofMinutes(5)
private val EXPIRIES = mapOf(
    "24h" to Duration.ofHours(24), "7d" to Duration.ofDays(7), "30d" to Duration.ofDays(30),
    "90d" to Duration.ofDays(90), "1y" to Duration.ofDays(365),
)
private val COLORS = listOf("#FF5D4D", "#3D8BFF", "#2EBD85", "#F5A623", "#9B59B6", "#00B8D9")

// Fixed first segments under api/mobile/ that a trip slug must not take.
private val RESERVED = setOf(
    "login", "signup", "signup-status", "app-version", "request-reset", "me", "caption-quota", "feedback",
    "change-password", "session", "vacations", "search", "invite", "transfer", "trash", "saved-shares", "admin",
)

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
private fun okJson(more: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("ok", true); more() }

class User(val id: String, var email: String, val salt: String, var passwordHash: String, var displayName: String?, var isSuperAdmin: Boolean) {
    var status = "active"
    var quotaBytes: Long? = null
    var emailVerified = false
    var lastSeenAt: Instant? = null
    val createdAt: Instant = now()
    fun name() = displayName?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
}

class Session(val id: String, val token: String, val userId: String, val deviceName: String) {
    var lastSeenAt: Instant = now()
    var make: String? = null
    var model: String? = null
    var os: String? = null
    var appVersion: String? = null
}

class Trip(val id: String, val slug: String, var name: String, var ownerId: String) {
    /** userId to role: "admin" (the owner and co-admins), "uploader" or "viewer". */
    val members = LinkedHashMap<String, String>()
    val dayLabels = sortedMapOf<String, String>()
    var cover: String? = null
    var deletedAt: Instant? = null
    var updatedAt: Instant = now()
}

class Photo(
    val id: String, val tripId: String, val by: String, val bytes: ByteArray, val contentType: String, val meta: PhotoMeta,
) {
    var description = ""
    var hidden = false
    val uploadedAt: Instant = now()
}

/** An invite to join a trip; role "owner" makes it an ownership-transfer offer. */
class Invite(val id: String, val token: String, val tripId: String, val email: String, val role: String) {
    val createdAt: Instant = now()
    val expiresAt: Instant = createdAt + INVITE_KEEP
    var acceptedAt: Instant? = null
    var revokedAt: Instant? = null
    fun status() = when {
        revokedAt != null -> "revoked"
        acceptedAt != null -> "accepted"
        expiresAt < now() -> "expired"
        else -> "pending"
    }
}

class Share(
    val id: String, val token: String, val tripId: String, val createdBy: String, val label: String?,
    val scope: String, val durationKey: String, val pin: String?, val email: String?,
) {
    val createdAt: Instant = now()
    var stored = "active" // active | pending | denied | revoked
    var expiresAt: Instant? = null
    var revokedAt: Instant? = null
    fun state() = if (stored == "active" && expiresAt?.let { it < now() } == true) "expired" else stored
}

class Presence(val lat: Double, val lng: Double, val accuracy: Double?, val at: Instant)

class Feedback(val userId: String, val rating: Int?, val message: String, val at: Instant)

/** What a user may do on one trip: their [role], and [onlyBy] when a share shows one uploader's photos. */
class Access(val trip: Trip, val role: String, val onlyBy: String?)

class Store(adminEmail: String, adminPassword: String, val minVersionCode: Int, val latestVersionCode: Int) {
    val users = LinkedHashMap<String, User>()
    private val sessions = LinkedHashMap<String, Session>()
    private val trips = LinkedHashMap<String, Trip>()
    private val photos = LinkedHashMap<String, Photo>()
    private val invites = ArrayList<Invite>()
    private val shares = ArrayList<Share>()
    private val saved = ArrayList<Pair<String, String>>() // userId to shareId
    private val presence = HashMap<Pair<String, String>, Presence>() // (tripId, userId)
    val feedback = ArrayList<Feedback>()
    private val uploads = HashMap<String, JsonObject>() // "userId/tripId/Idempotency-Key" -> answer
    private val captions = HashMap<String, Int>() // "userId/yyyy-MM" -> uploads counted
    private val turnstile = HashMap<String, Instant>()
    val resetTokens = HashMap<String, String>() // email -> token a real server would mail
    private var signupsOpen = true
    private var defaultQuotaBytes = GIB

    /** The APK that app-version names: generated bytes for the newest version code given, if any. */
    private val apkCode = maxOf(minVersionCode, latestVersionCode)
    val apk: ByteArray = if (apkCode > 0) kotlin.random.Random(apkCode).nextBytes(256 * 1024) else ByteArray(0)
    val apkPath = "/download/waypoint-$apkCode.apk"

    init {
        addUser(adminEmail, adminPassword, null, true).emailVerified = true
    }

    private fun addUser(email: String, password: String, displayName: String?, admin: Boolean): User {
        val salt = newToken()
        return User(newId(), email.trim().lowercase(), salt, hash(salt, password), displayName, admin).also { users[it.id] = it }
    }

    private fun userByEmail(email: String?) = users.values.firstOrNull { it.email == email?.trim()?.lowercase() }

    // ── Accounts and sessions ────────────────────────────────────────────────

    fun issueTurnstile(): String = newToken().also { turnstile[it] = now() }

    fun signupStatus() = buildJsonObject { put("signupsOpen", signupsOpen) }

    fun signup(b: JsonObject): JsonObject {
        if (!signupsOpen) throw ApiError(403, "signups_closed", "Sign-ups are closed")
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) bad("bad_email", "Not a valid email address")
        val password = b.str("password").orEmpty()
        if (password.length < 8) bad("weak_password", "Password must be at least 8 characters")
        if (b.bool("tosAccepted") != true) bad("tos_required", "The terms must be accepted")
        val issued = b.str("turnstileToken")?.let { turnstile.remove(it) }
        if (issued == null || issued + TURNSTILE_KEEP < now()) bad("captcha_failed", "Human check failed")
        if (userByEmail(email) != null) throw ApiError(409, "email_taken", "That email already has an account")
        addUser(email, password, b.str("displayName")?.trim()?.ifEmpty { null }, false)
        return okJson { put("status", "active") }
    }

    fun login(b: JsonObject): JsonObject {
        val u = userByEmail(b.str("email"))
        if (u == null || u.passwordHash != hash(u.salt, b.str("password").orEmpty())) {
            throw ApiError(401, "invalid_credentials", "Wrong email or password")
        }
        if (u.status == "suspended") throw ApiError(403, "suspended", "This account is suspended")
        val s = Session(newId(), newToken(), u.id, b.str("deviceName").orEmpty())
        sessions[s.token] = s
        return buildJsonObject {
            put("token", s.token)
            put("user", userJson(u))
            put("mustChangePassword", false)
        }
    }

    /** The session behind a bearer token; each call marks it seen with the device it names. */
    fun auth(authorization: String?, device: (String) -> String?): Session {
        val token = authorization?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val s = token?.let { sessions[it] } ?: throw ApiError(401, "unauthorized", "Sign in first")
        val u = users[s.userId] ?: throw ApiError(401, "unauthorized", "Sign in first")
        if (u.status == "suspended") throw ApiError(403, "suspended", "This account is suspended")
        s.lastSeenAt = now()
        u.lastSeenAt = s.lastSeenAt
        device("X-Device-Make")?.let { s.make = it }
        device("X-Device-Model")?.let { s.model = it }
        device("X-Device-OS")?.let { s.os = it }
        device("X-Device-AppVersion")?.let { s.appVersion = it }
        return s
    }

    fun user(s: Session) = users.getValue(s.userId)

    fun logout(s: Session): JsonObject {
        sessions.remove(s.token)
        return okJson()
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id)
        put("email", u.email)
        put("isSuperAdmin", u.isSuperAdmin)
        put("mustChangePassword", false)
    }

    private fun usedBytes(u: User) = photos.values.filter { trips[it.tripId]?.ownerId == u.id }.sumOf { it.bytes.size.toLong() }
    private fun quota(u: User) = u.quotaBytes ?: defaultQuotaBytes
    private fun hasRoom(u: User, extra: Long) = u.isSuperAdmin || usedBytes(u) + extra <= quota(u)

    fun me(u: User) = buildJsonObject {
        put("user", userJson(u))
        putJsonObject("storage") {
            put("usedBytes", usedBytes(u))
            put("quotaBytes", if (u.isSuperAdmin) null else quota(u))
            put("unlimited", u.isSuperAdmin)
        }
    }

    fun changePassword(u: User, b: JsonObject): JsonObject {
        if (u.passwordHash != hash(u.salt, b.str("currentPassword").orEmpty())) bad("wrong_password", "The current password is wrong")
        val next = b.str("newPassword").orEmpty()
        if (next.length < 8) bad("weak_password", "Password must be at least 8 characters")
        u.passwordHash = hash(u.salt, next)
        return okJson()
    }

    /** Answers the same whether or not the account exists; only a real account gets a reset token. */
    fun requestReset(b: JsonObject): JsonObject {
        userByEmail(b.str("email"))?.let { resetTokens[it.email] = newToken() }
        return okJson()
    }

    /** Every upload counts against the uploader's monthly caption allowance; super-admins have none. */
    fun captionQuota(u: User) = buildJsonObject {
        val period = YearMonth.now(ZoneOffset.UTC).toString()
        val used = captions["${u.id}/$period"] ?: 0
        val remaining = (CAPTIONS_PER_MONTH - used).coerceAtLeast(0)
        val reached = !u.isSuperAdmin && remaining == 0
        put("willCaption", !reached)
        put("enabled", true)
        put("unlimited", u.isSuperAdmin)
        put("used", used)
        put("quota", CAPTIONS_PER_MONTH)
        put("remaining", remaining)
        put("limitReached", reached)
        put("periodKey", period)
    }

    fun sendFeedback(u: User, b: JsonObject): JsonObject {
        val rating = b.long("rating")?.toInt()
        if (rating != null && rating !in 1..5) bad("bad_rating", "Rating must be 1 to 5")
        val message = b.str("message")?.trim().orEmpty()
        if (rating == null && message.isEmpty()) bad("empty_feedback", "Nothing to send")
        feedback += Feedback(u.id, rating, message, now())
        return okJson()
    }

    // ── Trips ────────────────────────────────────────────────────────────────

    private fun liveTrip(slug: String) = trips.values.firstOrNull { it.slug == slug && it.deletedAt == null }

    /** Shares saved to [u]'s account that are live now, on trips not in the trash. */
    private fun savedShares(u: User) = saved.filter { it.first == u.id }
        .mapNotNull { (_, id) -> shares.firstOrNull { it.id == id } }
        .filter { it.state() == "active" && trips[it.tripId]?.deletedAt == null }

    /** Members act by their role; a saved share without a PIN lets its holder view. Others get 404. */
    fun access(u: User, slug: String): Access {
        val t = liveTrip(slug) ?: notFound()
        t.members[u.id]?.let { return Access(t, it, null) }
        val s = savedShares(u).firstOrNull { it.tripId == t.id && it.pin == null } ?: notFound()
        return Access(t, "viewer", if (s.scope == "own") s.createdBy else null)
    }

    private fun tripPhotos(t: Trip) = photos.values.filter { it.tripId == t.id }
        .sortedWith(compareBy({ it.meta.takenAt ?: iso(it.uploadedAt) }, { it.uploadedAt }))

    /** Hidden photos show only to admins and to their uploader. */
    private fun visible(a: Access, u: User) = tripPhotos(a.trip).filter {
        (a.onlyBy == null || it.by == a.onlyBy) && (!it.hidden || a.role == "admin" || it.by == u.id)
    }

    private fun mediaUrl(p: Photo, base: String, size: String) = "$base/media/${p.id}/$size"
    private fun coverUrl(t: Trip, base: String) = t.cover?.let { photos[it] }?.let { mediaUrl(it, base, "medium") }
    private fun color(userId: String) = COLORS[Math.floorMod(userId.hashCode(), COLORS.size)]

    private fun JsonObjectBuilder.dateRange(ps: List<Photo>) {
        val days = ps.mapNotNull { it.meta.takenAt?.take(10) }
        if (days.isNotEmpty()) putJsonObject("dateRange") { put("first", days.min()); put("last", days.max()) }
    }

    private fun vacationJson(u: User, t: Trip, base: String) = buildJsonObject {
        val a = Access(t, t.members.getValue(u.id), null)
        val ps = visible(a, u)
        put("id", t.id)
        put("slug", t.slug)
        put("name", t.name)
        put("visibility", "private")
        put("role", a.role)
        put("cover", coverUrl(t, base))
        put("photoCount", ps.size)
        dateRange(ps)
    }

    private fun savedShareJson(s: Share, base: String) = buildJsonObject {
        val t = trips.getValue(s.tripId)
        put("shareId", s.id)
        put("vacationId", t.id)
        put("slug", if (s.pin == null) t.slug else null)
        put("name", t.name)
        put("sharerName", users[s.createdBy]?.name())
        put("scope", s.scope)
        put("cover", coverUrl(t, base))
        put("photoCount", tripPhotos(t).count { !it.hidden && (s.scope == "trip" || it.by == s.createdBy) })
        put("openUrl", "$base/s/${s.token}")
        put("pinProtected", s.pin != null)
        put("expiresAt", s.expiresAt?.let(::iso))
    }

    fun vacations(u: User, base: String) = buildJsonObject {
        putJsonArray("vacations") {
            trips.values.filter { it.deletedAt == null && u.id in it.members }.forEach { add(vacationJson(u, it, base)) }
        }
        putJsonArray("shared") { savedShares(u).forEach { add(savedShareJson(it, base)) } }
    }

    fun createVacation(u: User, b: JsonObject, base: String): JsonObject {
        val name = b.str("name")?.trim().orEmpty().take(80)
        if (name.isEmpty()) bad("bad_name", "The trip needs a name")
        val stem = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifEmpty { "trip" }
        var slug = stem
        var n = 1
        while (slug in RESERVED || trips.values.any { it.slug == slug }) slug = "$stem-${++n}"
        val t = Trip(newId(), slug, name, u.id).also { trips[it.id] = it }
        t.members[u.id] = "admin"
        return okJson { put("vacation", vacationJson(u, t, base)) }
    }

    private fun km(a: Photo, b: Photo): Double {
        val r = Math.PI / 180
        val h = sin((b.meta.lat!! - a.meta.lat!!) * r / 2).pow(2) +
            cos(a.meta.lat * r) * cos(b.meta.lat * r) * sin((b.meta.lng!! - a.meta.lng!!) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    fun vacationHeader(u: User, slug: String) = buildJsonObject {
        val a = access(u, slug)
        val ps = visible(a, u)
        val geo = ps.filter { it.meta.lat != null && it.meta.lng != null }
        put("id", a.trip.id)
        put("slug", a.trip.slug)
        put("name", a.trip.name)
        put("visibility", "private")
        put("role", a.role)
        put("photoCount", ps.size)
        put("geotaggedCount", geo.size)
        put("hiddenCount", ps.count { it.hidden })
        dateRange(ps)
        putJsonObject("stats") {
            put("days", ps.mapNotNull { it.meta.takenAt?.take(10) }.distinct().size)
            put("places", ps.mapNotNull { it.meta.place }.distinct().size)
            put("countries", ps.mapNotNull { it.meta.country }.distinct().size)
            put("distanceKm", geo.zipWithNext(::km).sum().roundToInt())
        }
        put("updatedAt", iso(a.trip.updatedAt))
    }

    /** Moves the trip to its owner's trash. */
    fun deleteVacation(u: User, slug: String): JsonObject {
        val a = access(u, slug)
        if (a.trip.ownerId != u.id) forbidden()
        a.trip.deletedAt = now()
        presence.keys.removeAll { it.first == a.trip.id }
        return okJson {
            put("id", a.trip.id)
            put("deleted", tripPhotos(a.trip).size)
        }
    }

    fun setCover(u: User, slug: String, b: JsonObject, base: String): JsonObject {
        val a = access(u, slug)
        if (a.role != "admin") forbidden()
        val cover = b.str("cover")
        if (cover != null && photos[cover]?.tripId != a.trip.id) bad("bad_photo", "No such photo in this trip")
        a.trip.cover = cover
        a.trip.updatedAt = now()
        return okJson { put("cover", coverUrl(a.trip, base)) }
    }

    fun setDayLabel(u: User, slug: String, b: JsonObject): JsonObject {
        val a = access(u, slug)
        if (a.role == "viewer") forbidden()
        val day = b.str("dayKey").orEmpty()
        if (!DAY.matches(day)) bad("bad_day", "dayKey must be YYYY-MM-DD")
        val label = b.str("label")?.trim()?.take(60)?.ifEmpty { null }
        if (label == null) a.trip.dayLabels.remove(day) else a.trip.dayLabels[day] = label
        a.trip.updatedAt = now()
        return okJson { put("dayLabels", JsonObject(a.trip.dayLabels.mapValues { JsonPrimitive(it.value) })) }
    }

    // ── Trash ────────────────────────────────────────────────────────────────

    private fun purge(t: Trip) {
        photos.values.removeAll { it.tripId == t.id }
        invites.removeAll { it.tripId == t.id }
        val gone = shares.filter { it.tripId == t.id }.map { it.id }.toSet()
        shares.removeAll { it.id in gone }
        saved.removeAll { it.second in gone }
        presence.keys.removeAll { it.first == t.id }
        uploads.keys.removeAll { it.contains("/${t.id}/") }
        trips.remove(t.id)
    }

    private fun trashed(u: User): List<Trip> {
        trips.values.filter { t -> t.deletedAt?.let { it + TRASH_KEEP < now() } == true }.forEach(::purge)
        return trips.values.filter { it.ownerId == u.id && it.deletedAt != null }.sortedByDescending { it.deletedAt }
    }

    fun trash(u: User) = buildJsonObject {
        putJsonArray("trips") {
            trashed(u).forEach { t ->
                add(buildJsonObject {
                    put("id", t.id)
                    put("slug", t.slug)
                    put("name", t.name)
                    put("photoCount", tripPhotos(t).size)
                    put("deletedAt", iso(t.deletedAt!!))
                    put("purgeAt", iso(t.deletedAt!! + TRASH_KEEP))
                })
            }
        }
    }

    fun restoreTrip(u: User, b: JsonObject): JsonObject {
        val t = trashed(u).firstOrNull { it.id == b.str("id") } ?: notFound()
        t.deletedAt = null
        return okJson()
    }

    fun purgeTrip(u: User, id: String?): JsonObject {
        purge(trashed(u).firstOrNull { it.id == id } ?: notFound())
        return okJson()
    }

    // ── Photos ───────────────────────────────────────────────────────────────

    private fun photoJson(p: Photo, u: User, base: String) = buildJsonObject {
        put("id", p.id)
        put("takenAt", p.meta.takenAt)
        put("width", p.meta.width)
        put("height", p.meta.height)
        put("thumb", mediaUrl(p, base, "thumb"))
        put("medium", mediaUrl(p, base, "medium"))
        put("lat", p.meta.lat)
        put("lng", p.meta.lng)
        put("place", p.meta.place)
        put("country", p.meta.country)
        put("description", p.description)
        put("hidden", p.hidden)
        put("mine", p.by == u.id)
        put("by", p.by)
        put("byLabel", users[p.by]?.name())
    }

    /** scope=manage lists what the caller may manage: all photos for admins, their own for uploaders. */
    fun photos(u: User, slug: String, scope: String?, base: String) = buildJsonObject {
        val a = access(u, slug)
        val ps = when {
            scope != "manage" -> visible(a, u)
            a.role == "admin" -> tripPhotos(a.trip)
            a.role == "uploader" -> tripPhotos(a.trip).filter { it.by == u.id }
            else -> forbidden()
        }
        putJsonObject("vacation") {
            put("id", a.trip.id)
            put("slug", a.trip.slug)
            put("name", a.trip.name)
            put("role", a.role)
        }
        put("updatedAt", iso(a.trip.updatedAt))
        put("count", ps.size)
        put("dayLabels", JsonObject(a.trip.dayLabels.mapValues { JsonPrimitive(it.value) }))
        putJsonObject("uploaders") {
            ps.map { it.by }.distinct().forEach { id ->
                putJsonObject(id) { put("name", users[id]?.name() ?: ""); put("color", color(id)) }
            }
        }
        putJsonArray("photos") { ps.forEach { add(photoJson(it, u, base)) } }
    }

    fun media(id: String): Photo? = photos[id]?.takeIf { trips[it.tripId]?.deletedAt == null }

    /** Keeps the bytes and their metadata; a repeated Idempotency-Key answers the first result again. */
    fun upload(u: User, slug: String, key: String?, part: Part): JsonObject {
        val a = access(u, slug)
        if (a.role == "viewer") forbidden()
        val memo = key?.let { "${u.id}/${a.trip.id}/$it" }
        memo?.let { uploads[it] }?.let { return JsonObject(it + ("duplicate" to JsonPrimitive(true))) }
        val name = part.fileName ?: "photo"
        val reason = when {
            part.bytes.isEmpty() -> "empty_file"
            !part.contentType.startsWith("image/") -> "unsupported_type"
            users[a.trip.ownerId]?.let { !hasRoom(it, part.bytes.size.toLong()) } == true -> "quota_exceeded"
            else -> null
        }
        val ok = reason == null
        if (ok) {
            val p = Photo(newId(), a.trip.id, u.id, part.bytes, part.contentType, readPhotoMeta(part.bytes))
            photos[p.id] = p
            a.trip.updatedAt = now()
            captions.merge("${u.id}/${YearMonth.now(ZoneOffset.UTC)}", 1, Int::plus)
        }
        val answer = buildJsonObject {
            put("ok", ok)
            put("duplicate", false)
            putJsonArray("results") {
                add(buildJsonObject { put("name", name); put("ok", ok); put("reason", reason) })
            }
        }
        if (ok && memo != null) uploads[memo] = answer
        return answer
    }

    private fun canEdit(a: Access, u: User, p: Photo) = a.role == "admin" || (a.role == "uploader" && p.by == u.id)

    fun patchPhoto(u: User, slug: String, id: String, b: JsonObject, base: String): JsonObject {
        val a = access(u, slug)
        val p = photos[id]?.takeIf { it.tripId == a.trip.id } ?: notFound()
        if (!canEdit(a, u, p)) forbidden()
        b.str("description")?.let { p.description = it.trim().take(2000) }
        b.bool("hidden")?.let { p.hidden = it }
        a.trip.updatedAt = now()
        return okJson { put("photo", photoJson(p, u, base)) }
    }

    /** hide, show or delete the listed photos the caller may edit; others are left as they are. */
    fun bulkPhotos(u: User, slug: String, b: JsonObject): JsonObject {
        val a = access(u, slug)
        if (a.role == "viewer") forbidden()
        val action = b.str("action")
        if (action !in setOf("hide", "show", "delete")) bad("bad_action", "action must be hide, show or delete")
        val ids = (b["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        var changed = 0
        for (p in ids.mapNotNull { photos[it] }.filter { it.tripId == a.trip.id && canEdit(a, u, it) }) {
            when {
                action == "delete" -> {
                    photos.remove(p.id)
                    if (a.trip.cover == p.id) a.trip.cover = null
                }
                p.hidden == (action == "hide") -> continue
                else -> p.hidden = action == "hide"
            }
            changed++
        }
        if (changed > 0) a.trip.updatedAt = now()
        return okJson { put("action", action); put("changed", changed) }
    }

    /** Every query word must appear in a photo's caption, place, country or trip name. */
    fun search(u: User, q: String, limit: Int, offset: Int, base: String): JsonObject {
        val started = System.nanoTime()
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val reach = trips.values.filter { it.deletedAt == null }.mapNotNull { t -> runCatching { access(u, t.slug) }.getOrNull() }
        val found = if (words.isEmpty()) emptyList() else reach.flatMap { a ->
            visible(a, u).filter { p ->
                val text = listOfNotNull(p.description, p.meta.place, p.meta.country, a.trip.name).joinToString(" ").lowercase()
                words.all { it in text }
            }
        }.sortedByDescending { it.meta.takenAt ?: iso(it.uploadedAt) }
        return buildJsonObject {
            put("query", q)
            put("total", found.size)
            put("trips", found.map { it.tripId }.distinct().size)
            putJsonArray("hits") {
                found.drop(offset.coerceAtLeast(0)).take(limit.coerceIn(1, 200)).forEach { p ->
                    val t = trips.getValue(p.tripId)
                    add(buildJsonObject {
                        put("photoId", p.id)
                        put("tripSlug", t.slug)
                        put("tripName", t.name)
                        put("caption", p.description.ifEmpty { null })
                        put("place", p.meta.place)
                        put("takenAt", p.meta.takenAt)
                        put("uploader", users[p.by]?.name())
                        put("matchedBy", "words")
                        put("width", p.meta.width ?: 0)
                        put("height", p.meta.height ?: 0)
                        put("thumb", mediaUrl(p, base, "thumb"))
                    })
                }
            }
            put("usedSemantic", false)
            put("tookMs", ((System.nanoTime() - started) / 1_000_000).toInt())
        }
    }

    // ── Members and invites ──────────────────────────────────────────────────

    private fun inviteJson(i: Invite) = buildJsonObject {
        put("id", i.id)
        put("email", i.email)
        put("role", i.role)
        put("createdAt", iso(i.createdAt))
        put("expiresAt", iso(i.expiresAt))
        put("acceptedAt", i.acceptedAt?.let(::iso))
        put("revokedAt", i.revokedAt?.let(::iso))
        put("status", i.status())
    }

    fun listInvites(u: User, slug: String) = buildJsonObject {
        val a = access(u, slug)
        if (a.role != "admin") forbidden()
        putJsonArray("invites") { invites.filter { it.tripId == a.trip.id }.reversed().forEach { add(inviteJson(it)) } }
        putJsonArray("members") {
            a.trip.members.forEach { (id, role) ->
                add(buildJsonObject {
                    put("id", id)
                    put("email", users.getValue(id).email)
                    put("role", role)
                    put("isOwner", id == a.trip.ownerId)
                })
            }
        }
    }

    /** Roles admin, uploader and viewer invite a member; "owner" offers the trip (its owner only). */
    fun createInvite(u: User, slug: String, b: JsonObject, base: String): JsonObject {
        val a = access(u, slug)
        if (a.role != "admin") forbidden()
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) bad("bad_email", "Not a valid email address")
        val role = b.str("role") ?: "uploader"
        if (role !in setOf("admin", "uploader", "viewer", "owner")) bad("bad_role", "Unknown role")
        if (role == "owner" && a.trip.ownerId != u.id) forbidden()
        val member = userByEmail(email)?.takeIf { it.id in a.trip.members }
        if (member != null && (role != "owner" || member.id == a.trip.ownerId)) {
            throw ApiError(409, "already_member", "Already a member of this trip")
        }
        val i = Invite(newId(), newToken(), a.trip.id, email, role).also { invites += it }
        return okJson {
            put("link", "$base/${if (role == "owner") "transfer" else "invite"}/${i.token}")
            put("emailed", false)
            put("invite", inviteJson(i))
        }
    }

    /** DELETE on invites: [id] revokes an invite, [userId] removes a member (or lets one leave). */
    fun deleteInvite(u: User, slug: String, id: String?, userId: String?): JsonObject {
        val a = access(u, slug)
        when {
            id != null -> {
                if (a.role != "admin") forbidden()
                val i = invites.firstOrNull { it.id == id && it.tripId == a.trip.id } ?: notFound()
                if (i.revokedAt == null) i.revokedAt = now()
            }
            userId != null -> {
                if (a.role != "admin" && userId != u.id) forbidden()
                if (userId == a.trip.ownerId) bad("cannot_remove_owner", "The owner can't be removed")
                a.trip.members.remove(userId) ?: notFound()
                presence.remove(a.trip.id to userId)
            }
            else -> bad("missing_id", "id or userId is needed")
        }
        return okJson()
    }

    /** A pending invite or offer for [u]'s email; 404 when unknown or used up, 403 for another account. */
    private fun pendingInvite(u: User, b: JsonObject, transfer: Boolean): Pair<Invite, Trip> {
        val i = invites.firstOrNull { it.token == b.str("token") && (it.role == "owner") == transfer } ?: notFound()
        val t = trips[i.tripId]?.takeIf { it.deletedAt == null }
        if (i.status() != "pending" || t == null) notFound()
        if (i.email != u.email) throw ApiError(403, "wrong_account", "This link was sent to another account")
        return i to t
    }

    fun acceptInvite(u: User, b: JsonObject): JsonObject {
        val (i, t) = pendingInvite(u, b, transfer = false)
        if (u.id != t.ownerId) t.members[u.id] = i.role
        i.acceptedAt = now()
        return okJson { put("slug", t.slug); put("name", t.name); put("role", t.members.getValue(u.id)) }
    }

    /** The new owner takes the trip's storage on their plan; the old owner stays as an uploader. */
    fun acceptTransfer(u: User, b: JsonObject): JsonObject {
        val (i, t) = pendingInvite(u, b, transfer = true)
        if (!hasRoom(u, tripPhotos(t).sumOf { it.bytes.size.toLong() })) {
            throw ApiError(409, "quota", "The trip is larger than the space left on your plan")
        }
        if (t.ownerId in users) t.members[t.ownerId] = "uploader"
        t.ownerId = u.id
        t.members[u.id] = "admin"
        i.acceptedAt = now()
        return okJson { put("slug", t.slug); put("name", t.name) }
    }

    // ── Share links ──────────────────────────────────────────────────────────

    private fun shareJson(s: Share, u: User) = buildJsonObject {
        put("id", s.id)
        put("label", s.label)
        put("hasPin", s.pin != null)
        put("createdAt", iso(s.createdAt))
        put("expiresAt", s.expiresAt?.let(::iso))
        put("revokedAt", s.revokedAt?.let(::iso))
        put("viewCount", 0)
        put("active", s.state() == "active")
        put("scope", s.scope)
        put("state", s.state())
        put("createdBy", s.createdBy)
        put("createdByName", users[s.createdBy]?.name())
        put("durationKey", s.durationKey)
        put("mine", s.createdBy == u.id)
    }

    /** Admins see every link of the trip, uploaders their own. */
    fun listShares(u: User, slug: String) = buildJsonObject {
        val a = access(u, slug)
        if (a.role == "viewer") forbidden()
        putJsonArray("shares") {
            shares.filter { it.tripId == a.trip.id && (a.role == "admin" || it.createdBy == u.id) }
                .reversed().forEach { add(shareJson(it, u)) }
        }
        put("role", a.role)
    }

    /**
     * An uploader's whole-trip link waits for an admin's approval, and its time runs from then. A
     * recipient email that has an account gets the link saved to it.
     */
    fun createShare(u: User, slug: String, b: JsonObject, base: String): JsonObject {
        val a = access(u, slug)
        if (a.role == "viewer") forbidden()
        val scope = b.str("scope") ?: "trip"
        if (scope !in setOf("trip", "own")) bad("bad_scope", "scope must be trip or own")
        val durationKey = b.str("expiresIn") ?: "30d"
        val duration = EXPIRIES[durationKey] ?: bad("bad_expiry", "Unknown expiry")
        val pin = b.str("pin")?.trim()?.ifEmpty { null }
        if (pin != null && !pin.matches(Regex("\\d{4,8}"))) bad("bad_pin", "PIN must be 4 to 8 digits")
        val email = b.str("email")?.trim()?.lowercase()?.ifEmpty { null }
        if (email != null && !EMAIL.matches(email)) bad("bad_email", "Not a valid email address")
        val pending = a.role != "admin" && scope == "trip"
        val tripShares = shares.filter { it.tripId == a.trip.id }
        if (tripShares.count { it.state() == "active" || it.state() == "pending" } >= 50) {
            throw ApiError(409, "too_many_shares", "Too many live links on this trip")
        }
        if (pending && tripShares.count { it.createdBy == u.id && it.state() == "pending" } >= 3) {
            throw ApiError(409, "too_many_pending", "Too many requests waiting for the owner")
        }
        val s = Share(newId(), newToken(), a.trip.id, u.id, b.str("label")?.trim()?.ifEmpty { null }, scope, durationKey, pin, email)
        if (pending) s.stored = "pending" else s.expiresAt = s.createdAt + duration
        shares += s
        val recipient = email?.let(::userByEmail)?.takeIf { it.id != u.id }
        recipient?.let { saved += it.id to s.id }
        return okJson {
            put("link", "$base/s/${s.token}")
            put("emailed", false)
            put("savedToAccount", recipient != null)
            put("pending", pending)
            put("share", shareJson(s, u))
        }
    }

    fun decideShare(u: User, slug: String, b: JsonObject): JsonObject {
        val a = access(u, slug)
        if (a.role != "admin") forbidden()
        val s = shares.firstOrNull { it.id == b.str("id") && it.tripId == a.trip.id } ?: notFound()
        if (s.state() != "pending") throw ApiError(409, "not_pending", "This request was already decided")
        when (b.str("action")) {
            "approve" -> { s.stored = "active"; s.expiresAt = now() + EXPIRIES.getValue(s.durationKey) }
            "deny" -> s.stored = "denied"
            else -> bad("bad_action", "action must be approve or deny")
        }
        return okJson { put("share", shareJson(s, u)); put("denied", s.stored == "denied") }
    }

    fun revokeShare(u: User, slug: String, id: String?): JsonObject {
        val a = access(u, slug)
        val s = shares.firstOrNull { it.id == id && it.tripId == a.trip.id } ?: notFound()
        if (a.role != "admin" && s.createdBy != u.id) forbidden()
        val revoking = s.revokedAt == null
        if (revoking) {
            s.revokedAt = now()
            s.stored = "revoked"
        }
        return okJson { put("revoked", if (revoking) 1 else 0) }
    }

    fun removeSavedShare(u: User, vacationId: String?): JsonObject {
        saved.removeAll { (userId, shareId) -> userId == u.id && shares.any { it.id == shareId && it.tripId == vacationId } }
        return okJson()
    }

    // ── Presence ─────────────────────────────────────────────────────────────

    fun reportPresence(u: User, slug: String, b: JsonObject): JsonObject {
        val a = access(u, slug)
        val key = a.trip.id to u.id
        if (b.bool("clear") == true) {
            presence.remove(key)
            return okJson { put("cleared", true) }
        }
        val lat = b.num("lat")
        val lng = b.num("lng")
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) bad("bad_position", "lat and lng are needed")
        if (presence[key]?.let { it.at + PRESENCE_MIN_GAP > now() } == true) return okJson { put("throttled", true) }
        presence[key] = Presence(lat, lng, b.num("accuracy"), now())
        return okJson()
    }

    /** Everyone with access whose last report on the trip is recent. */
    fun presence(u: User, slug: String) = buildJsonObject {
        val a = access(u, slug)
        val at = now()
        putJsonArray("members") {
            presence.filter { (k, p) -> k.first == a.trip.id && p.at + PRESENCE_TTL > at && users[k.second] != null }
                .forEach { (k, p) ->
                    add(buildJsonObject {
                        put("userId", k.second)
                        put("name", users.getValue(k.second).name())
                        put("color", color(k.second))
                        put("lat", p.lat)
                        put("lng", p.lng)
                        put("accuracy", p.accuracy)
                        put("updatedAt", iso(p.at))
                        put("ageSeconds", Duration.between(p.at, at).seconds.toInt())
                    })
                }
        }
    }

    // ── Admin ────────────────────────────────────────────────────────────────

    fun requireAdmin(u: User) {
        if (!u.isSuperAdmin) forbidden()
    }

    fun onlineSessions() = buildJsonObject {
        val at = now()
        putJsonArray("sessions") {
            sessions.values.sortedByDescending { it.lastSeenAt }.forEach { s ->
                val u = users.getValue(s.userId)
                add(buildJsonObject {
                    put("id", s.id)
                    put("email", u.email)
                    put("isSuperAdmin", u.isSuperAdmin)
                    put("online", Duration.between(s.lastSeenAt, at).seconds <= ONLINE_WINDOW_SECONDS)
                    put("deviceMake", s.make)
                    put("deviceModel", s.model)
                    put("osVersion", s.os)
                    put("appVersion", s.appVersion)
                    put("lastSeenAt", iso(s.lastSeenAt))
                })
            }
        }
        put("windowSeconds", ONLINE_WINDOW_SECONDS)
        put("now", iso(at))
    }

    fun adminConfig() = buildJsonObject {
        put("signupsOpen", signupsOpen)
        put("defaultQuotaBytes", defaultQuotaBytes)
    }

    fun setAdminConfig(b: JsonObject): JsonObject {
        b.bool("signupsOpen")?.let { signupsOpen = it }
        b.long("defaultQuotaBytes")?.let { if (it < 0) bad("bad_quota", "Quota can't be negative") else defaultQuotaBytes = it }
        return adminConfig()
    }

    fun adminUsers() = okJson {
        putJsonArray("users") {
            users.values.forEach { u ->
                add(buildJsonObject {
                    put("id", u.id)
                    put("email", u.email)
                    put("displayName", u.displayName)
                    put("status", u.status)
                    put("isSuperAdmin", u.isSuperAdmin)
                    put("emailVerified", u.emailVerified)
                    put("quotaBytes", quota(u))
                    put("quotaIsDefault", u.quotaBytes == null)
                    put("usedBytes", usedBytes(u))
                    put("vacationCount", trips.values.count { it.ownerId == u.id && it.deletedAt == null })
                    put("lastSeenAt", u.lastSeenAt?.let(::iso))
                    put("createdAt", iso(u.createdAt))
                })
            }
        }
    }

    private fun lastSuperAdmin(u: User) = u.isSuperAdmin && users.values.count { it.isSuperAdmin } == 1

    fun patchAdminUser(me: User, b: JsonObject): JsonObject {
        val u = users[b.str("userId")] ?: notFound()
        val status = b.str("status")
        if (status != null && status !in setOf("active", "suspended")) bad("bad_status", "status must be active or suspended")
        if (status == "suspended" && u == me) bad("cannot_suspend_self", "You can't suspend yourself")
        if (b.bool("isSuperAdmin") == false) {
            if (u == me) bad("cannot_demote_self", "You can't remove your own admin")
            if (lastSuperAdmin(u)) bad("last_super_admin", "The last super-admin must stay")
        }
        val quota = b.long("quotaBytes")
        if (quota != null && quota < 0) bad("bad_quota", "Quota can't be negative")
        status?.let { u.status = it }
        b.bool("isSuperAdmin")?.let { u.isSuperAdmin = it }
        quota?.let { u.quotaBytes = it }
        b.str("displayName")?.let { u.displayName = it.trim().ifEmpty { null } }
        return adminUsers()
    }

    /** Deletes the account with its sessions, saved shares and places on trips; the trips it owned and their photos stay. */
    fun deleteAdminUser(me: User, b: JsonObject): JsonObject {
        val u = users[b.str("userId")] ?: notFound()
        if (u == me) bad("cannot_delete_self", "You can't delete yourself")
        if (lastSuperAdmin(u)) bad("last_super_admin", "The last super-admin must stay")
        trips.values.forEach { it.members.remove(u.id) }
        sessions.values.removeAll { it.userId == u.id }
        saved.removeAll { it.first == u.id }
        presence.keys.removeAll { it.second == u.id }
        users.remove(u.id)
        return adminUsers()
    }

    // ── App version ──────────────────────────────────────────────────────────

    /** The version answer for a client of [clientCode] (null when it sent none). */
    fun appVersion(clientCode: Int?, base: String) = buildJsonObject {
        val required = clientCode != null && clientCode < minVersionCode
        val url = if (apk.isNotEmpty()) "$base$apkPath" else ""
        put("minVersionCode", minVersionCode)
        put("latestVersionCode", latestVersionCode)
        put("latestVersionName", if (apk.isNotEmpty()) "$apkCode" else "")
        put("message", if (required) "This version of the app is no longer supported. Please update." else "")
        put("updateUrl", url)
        put("updateRequired", required)
        put("updateAvailable", clientCode != null && clientCode < latestVersionCode)
        put("downloadUrl", url)
        put("apkSizeBytes", apk.size)
        put("apkSha256", if (apk.isNotEmpty()) sha256(apk) else "")
    }
}
