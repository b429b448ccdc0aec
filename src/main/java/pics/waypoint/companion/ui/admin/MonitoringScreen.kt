/*
 * Shows a live list of app sessions with their online status, device details and last-seen time,
 * with a manual refresh and a 15-second background poll. MonitoringScreen owns all state and
 * funnels both refresh paths through one local load function that calls the injected loader. Each
 * result replaces the session list and the server timestamp. SessionRow draws each entry, using
 * deviceLine and seenAgo for its text. The "loaded" flag decides whether a failure replaces the
 * whole body or shows as a small note under a list that stays on screen.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pics.waypoint.companion.data.net.OnlineResponse
import pics.waypoint.companion.data.net.OnlineSessionDto
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.ui.epochMillisNow
import pics.waypoint.companion.ui.parseIsoSeconds

/** How often the list re-polls while the screen is open. */
private const val REFRESH_MS = 15_000L

/**
 * Used for the header dot when anyone is online, each online row's dot, and the "Online" label.
 */
private val OnlineGreen = Color(0xFF2BB673)

/**
 * Super-admin "who's connected" view — presence of user-app sessions. Polls every 15s while open.
 */
@Composable
fun MonitoringScreen(
    loadSessions: suspend () -> OnlineResponse,
    onBack: () -> Unit,
) {
    // Holds the last successful result; a failed load leaves it unchanged, so the list shows stale
    // data rather than going empty.
    var sessions by remember { mutableStateOf(emptyList<OnlineSessionDto>()) }
    // Server-side "now" from the same response, passed to each row so last-seen ages are measured
    // on the server's clock.
    var serverNow by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set once on the first success and never reset; from then on, errors no longer replace the
    // list and the spinner never returns.
    var loaded by remember { mutableStateOf(false) }
    // Serves only as the key of the first LaunchedEffect; bumping it restarts that effect and
    // triggers a fresh load.
    var refreshSeq by remember { mutableIntStateOf(0) }

    // Shared by the initial load, the manual refresh and the poll; every path ends with loading
    // cleared, whether the call succeeded or failed.
    suspend fun load() {
        runCatching { loadSessions() }
            .onSuccess {
                sessions = it.sessions
                serverNow = it.now
                error = null
                loaded = true
            }
            .onFailure {
                // Maps HTTP 403 and 401 from WaypointHttpException to specific messages; any other
                // failure, including non-HTTP errors, gets the generic retry text.
                error = if ((it as? WaypointHttpException)?.code == 403)
                    "This view is for super-admins only."
                else if ((it as? WaypointHttpException)?.code == 401)
                    "Session expired — sign in again."
                else "Couldn't load right now. Tap refresh to retry."
            }
        loading = false
    }

    // (Re)loads when the manual-refresh counter bumps.
    LaunchedEffect(refreshSeq) {
        // The spinner shows only before the first success, so a refresh after data has arrived
        // keeps the current list visible while it reloads.
        loading = !loaded
        load()
    }
    // Background poll while open.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels the coroutine; the first poll
        // fires 15 s after opening, because the first effect already did the initial load.
        while (true) {
            delay(REFRESH_MS)
            load()
        }
    }

    // Counts the sessions flagged online; the rest are listed with a last-seen age instead.
    val onlineCount = sessions.count { it.online }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(20.dp),
        ) {
            Text("Monitoring", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(2.dp))
            Text(
                "Who's connected via the app",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(if (onlineCount > 0) OnlineGreen else MaterialTheme.colorScheme.outline)
                Spacer(Modifier.size(8.dp))
                // For example, three sessions with one online read "1 online · 3 sessions"; a
                // single session drops the plural "s".
                Text(
                    if (loaded) "$onlineCount online · ${sessions.size} session${if (sessions.size == 1) "" else "s"}"
                    else "Loading…",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { refreshSeq++ }) { Text("Refresh") }
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider()

            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The branches are checked in order: a spinner before any data, a full-body error
                // only if nothing has ever loaded, an empty-state text, and otherwise the list.
                when {
                    loading && !loaded ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    error != null && !loaded ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                error!!,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    loaded && sessions.isEmpty() ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "No app sessions yet.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    else -> {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = 8.dp),
                        ) {
                            // Keying rows by session id keeps each row's identity stable when a
                            // poll reorders or replaces the list.
                            items(sessions, key = { it.id }) { session ->
                                SessionRow(session, serverNow)
                            }
                        }
                    }
                }
            }

            // After the first success, a later failure appears here as a small note above Back,
            // while the list above keeps the last good data.
            if (loaded) error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
            }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Back") }
        }
    }
}

@Composable
private fun SessionRow(dto: OnlineSessionDto, serverNow: String?) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(if (dto.online) OnlineGreen else MaterialTheme.colorScheme.outline)
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(dto.email, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                // Adds a badge beside the email only for sessions flagged as super-admin.
                if (dto.isSuperAdmin) {
                    Spacer(Modifier.size(6.dp))
                    Badge("ADMIN")
                }
            }
            Text(
                deviceLine(dto),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Blank or missing values are dropped before joining; OS "14" and app "2.1" give "14 ·
            // App 2.1", and when both are absent, no line is drawn.
            val details = listOfNotNull(
                dto.osVersion?.takeIf { it.isNotBlank() },
                dto.appVersion?.takeIf { it.isNotBlank() }?.let { "App $it" },
            ).joinToString(" · ")
            if (details.isNotBlank()) {
                Text(
                    details,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.size(8.dp))
        // Online sessions show a green "Online"; the rest show an age relative to the server's
        // timestamp.
        Text(
            if (dto.online) "Online" else seenAgo(dto.lastSeenAt, serverNow),
            color = if (dto.online) OnlineGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (dto.online) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun Dot(color: Color) {
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}

@Composable
private fun Badge(text: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Combines make and model into one line; falls back to "Unknown device". */
private fun deviceLine(s: OnlineSessionDto): String {
    // Null values become empty strings and surrounding whitespace is trimmed, so the empty checks
    // below also cover null and whitespace-only values.
    val model = s.deviceModel?.trim().orEmpty()
    val brand = s.deviceMake?.trim().orEmpty()
    return when {
        model.isEmpty() && brand.isEmpty() -> "Unknown device"
        brand.isEmpty() -> model
        model.isEmpty() -> brand.replaceFirstChar { it.uppercase() }
        // Prevents a doubled brand: make "samsung" with model "Samsung Galaxy" gives "Samsung
        // Galaxy", while "google" with "Pixel 8" gives "Google Pixel 8".
        model.startsWith(brand, ignoreCase = true) ->
            model // already includes the brand
        else -> "${brand.replaceFirstChar { it.uppercase() }} $model"
    }
}

/** "Online" handled by the caller; this formats a relative "x ago" from an ISO instant. */
private fun seenAgo(lastSeenAt: String?, serverNow: String?): String {
    // A missing or blank timestamp yields a dash instead of an age.
    if (lastSeenAt.isNullOrBlank()) return "—"
    return try {
        // A timestamp that fails to parse also yields a dash.
        val sec = parseIsoSeconds(lastSeenAt) ?: return "—"
        // Prefers the server's timestamp from the response; if it is absent or unparseable, it
        // falls back to the device clock, converted from milliseconds to seconds.
        val nowSec = parseIsoSeconds(serverNow) ?: (epochMillisNow() / 1000L)
        // A last-seen time later than "now" is clamped to zero, so it reads "0s ago" instead of a
        // negative age.
        val d = (nowSec - sec).coerceAtLeast(0L)
        // Integer division truncates to the largest whole unit: 90 s gives "1m ago", 4000 s gives
        // "1h ago", and 200000 s gives "2d ago".
        when {
            d < 60L -> "${d}s ago"
            d < 3600L -> "${d / 60}m ago"
            d < 86400L -> "${d / 3600}h ago"
            else -> "${d / 86400}d ago"
        }
    } catch (e: Throwable) {
        "—"
    }
}
