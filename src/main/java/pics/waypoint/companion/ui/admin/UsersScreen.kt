/*
 * Shows the account roster for a super-admin and lets them change sign-ups, storage space,
 * suspension, admin rights and deletion through `AdminUserActions`. All state lives in remembered
 * Compose variables. One `busy` flag makes the sign-up switch, `act` and every dialog button wait
 * for the request in flight. Three nullable targets (`manage`, `editQuota`, `deleteTarget`) each
 * open one dialog, and the Manage dialog passes its user to the other two by setting that target
 * and clearing `manage`. The private helpers turn bytes, timestamps and HTTP failures into display
 * text.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.ui.fmtOneDecimal
import pics.waypoint.companion.ui.parseIsoSeconds
import pics.waypoint.companion.ui.epochMillisNow
import kotlinx.coroutines.launch

/**
 * Binary gigabyte (1073741824 bytes), used both to format byte counts and to turn the GB typed in
 * the quota dialog back into bytes.
 */
private const val GB: Double = 1024.0 * 1024.0 * 1024.0

/**
 * Super-admin user roster. Each account shows its used/quota (with a coloured bar), trip count,
 * admin/suspended chips and last-seen, plus a Manage dialog for storage space, suspend/reactivate,
 * admin rights and delete.
 */
@Composable
fun UsersScreen(actions: AdminUserActions, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var users by remember { mutableStateOf<List<AdminUserDto>>(emptyList()) }
    var config by remember { mutableStateOf<AdminConfigDto?>(null) }
    // The signed-in account's id, compared with each user's id to build `isMe`; while it is null,
    // no row counts as the current user.
    var selfId by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows before the first load, and `reload` clears it whether the
    // list call succeeds or fails.
    var loading by remember { mutableStateOf(true) }
    // Shared by `act`, the sign-up switch and each dialog button's `enabled`, so at most one admin
    // request is in flight from this screen.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each of these three holds the user whose dialog is open, or null when that dialog is closed.
    var manage by remember { mutableStateOf<AdminUserDto?>(null) }
    var editQuota by remember { mutableStateOf<AdminUserDto?>(null) }
    var deleteTarget by remember { mutableStateOf<AdminUserDto?>(null) }

    // If the config call fails, `config` keeps its old value, and while that is null the sign-up
    // section is not drawn; if the list call fails, the old roster stays on screen and only
    // `error` is set.
    suspend fun reload() {
        runCatching { actions.config() }.onSuccess { config = it }
        runCatching { actions.list() }
            .onSuccess { users = it; error = null }.onFailure { error = adminErr(it) }
        loading = false
    }

    // Keyed on `Unit`, so this runs once when the screen enters composition; the self-id lookup
    // runs before `reload`, and its failure is silently ignored.
    LaunchedEffect(Unit) {
        runCatching { actions.selfId() }.onSuccess { selfId = it }
        reload()
    }

    // Runs one admin action that returns the fresh roster, then closes any open dialog.
    fun act(block: suspend () -> List<AdminUserDto>) {
        // Guards against a second tap before recomposition has disabled the buttons.
        if (busy) return
        busy = true
        // Every admin endpoint here returns the whole updated roster, which replaces `users`; on
        // success or failure all three dialogs are closed, and any error is shown on the main
        // screen.
        scope.launch {
            runCatching { block() }
                .onSuccess { users = it; error = null }.onFailure { error = adminErr(it) }
            busy = false
            manage = null
            editQuota = null
            deleteTarget = null
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top) {
            Text("Users", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Accounts, storage, and sign-ups",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(14.dp))

            // The sign-up section appears only after `actions.config()` has succeeded at least
            // once.
            config?.let { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("New user sign-ups", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            if (c.signupsOpen) "Open — anyone can sign up" else "Off — invite-only",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Switch(
                        checked = c.signupsOpen,
                        onCheckedChange = { v ->
                            if (!busy) {
                                busy = true
                                // Optimistic update: the switch flips at once, and on failure it
                                // is reset to the captured `c` with an error shown; on success the
                                // local copy is kept and nothing is re-read from the server.
                                config = c.copy(signupsOpen = v)
                                scope.launch {
                                    runCatching { actions.setConfig(v) }
                                        .onFailure { config = c; error = adminErr(it) }
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy
                    )
                }
                Text(
                    "Default space per new user: ${fmtSize(c.defaultQuotaBytes)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp)); HorizontalDivider()
            }

            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // `weight(1f)` gives the list all height left after the header, which keeps the Back
            // button pinned at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when {
                    // The spinner shows only before the first roster arrives; after loading, an
                    // empty roster shows an empty list, not the spinner.
                    loading && users.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                        // Keying by id keeps each row's identity when `act` swaps in a fresh
                        // roster.
                        items(users, key = { it.id }) { u ->
                            UserRow(u) { manage = u }
                        }
                    }
                }
            }
            OutlinedButton(onBack, Modifier.fillMaxWidth().height(48.dp)) { Text("Back") }
        }
    }

    // --- Manage dialog ---
    manage?.let { u ->
        val isMe = u.id == selfId
        // `isMe` disables Suspend, Remove admin and Delete for the caller's own account, while
        // Reactivate and Make admin stay enabled; the server's own refusals map to messages in
        // `adminErr`.
        AlertDialog(
            onDismissRequest = { manage = null },
            title = { Text(u.email) },
            text = {
                Column {
                    Text(
                        buildString {
                            // Super-admins show no quota, only usage marked unlimited, e.g. "2 GB
                            // used · unlimited".
                            if (u.isSuperAdmin) append("${fmtSize(u.usedBytes)} used · unlimited")
                            else append("${fmtSize(u.usedBytes)} of ${fmtSize(u.quotaBytes)}${if (u.quotaIsDefault) " (default)" else ""}")
                            // Pluralises on anything other than one, so 0 gives "0 trips" and 1
                            // gives "1 trip".
                            append(" · ${u.vacationCount} trip${if (u.vacationCount != 1) "s" else ""}")
                            append(" · ${u.status}")
                        },
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(8.dp))
                    // Calls no action itself; it moves the user to the quota dialog and clears
                    // `manage`, so only one dialog is open at a time.
                    ActionRow("Set storage space…", enabled = !busy) {
                        editQuota = u; manage = null
                    }
                    // Only the exact status "suspended" offers Reactivate; any other status string
                    // offers Suspend.
                    if (u.status == "suspended") {
                        ActionRow("Reactivate account", enabled = !busy) { act { actions.setStatus(u.id, "active") } }
                    } else {
                        ActionRow("Suspend account", enabled = !busy && !isMe) {
                            act { actions.setStatus(u.id, "suspended") }
                        }
                    }
                    if (u.isSuperAdmin) {
                        ActionRow("Remove admin", enabled = !busy && !isMe) { act { actions.setAdmin(u.id, set = false) } }
                    } else {
                        ActionRow("Make admin", enabled = !busy) { act { actions.setAdmin(u.id, set = true) } }
                    }
                    // Delete goes through its own confirmation dialog rather than calling `act`
                    // directly.
                    ActionRow("Delete account", enabled = !busy && !isMe, danger = true) {
                        deleteTarget = u; manage = null
                    }
                }
            },
            confirmButton = { TextButton({ manage = null }) { Text("Close") } }
        )
    }

    // --- Edit quota (custom GB) ---
    editQuota?.let { u ->
        var custom by remember(u.id) { mutableStateOf((u.quotaBytes / GB).let { v -> if (v % 1.0 == 0.0) v.toInt().toString() else fmtOneDecimal(v) }) }
        // The field starts as the current quota in GB: 2147483648 bytes gives "2" and 1610612736
        // gives the `fmtOneDecimal` form of 1.5. Text that does not parse, such as "", "." or
        // "1.2", yields null and disables "Set custom".
        val customGB = custom.toDoubleOrNull()
        AlertDialog(
            onDismissRequest = { editQuota = null },
            title = { Text("Set storage space") },
            text = {
                Column {
                    Text(
                        u.email,
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(10.dp))
                    // Only digits and dots are kept, up to 6 characters, so no minus sign can be
                    // typed. "0" is accepted and sets a zero quota, and "2.5" becomes 2.5 ×
                    // 1073741824 = 2684354560 bytes after `toLong` truncation.
                    OutlinedTextField(
                        value = custom, onValueChange = { custom = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                        label = { Text("GB") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val gb = customGB ?: 0.0
                        act { actions.setQuota(u.id, (gb * GB).toLong()) }
                    },
                    enabled = !busy && customGB != null && customGB >= 0.0
                ) { Text("Set custom") }
            },
            dismissButton = { TextButton({ editQuota = null }) { Text("Cancel") } }
        )
    }

    // --- Delete confirm ---
    deleteTarget?.let { u ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("Delete ${u.email}?") },
            text = {
                Text(
                    "Removes the account and its sessions. Their ${u.vacationCount} trip" +
                        "${if (u.vacationCount == 1) "" else "s"} and photos are kept. This can't be undone."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { act { actions.delete(u.id) } },
                    enabled = !busy
                ) { Text("Delete") }
            },
            dismissButton = { TextButton({ deleteTarget = null }) { Text("Cancel") } }
        )
    }
}

/** The roster row — name/email header + chips, quota/trip/seen meta line, usage bar, Manage. */
@Composable
private fun UserRow(u: AdminUserDto, onManage: () -> Unit) {
    // The whole row is clickable and opens the Manage dialog; the trailing "Manage" text is only a
    // label.
    Row(Modifier.fillMaxWidth().clickable(onClick = onManage).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the email when the display name is null or blank.
                Text(u.displayName?.takeIf { it.isNotBlank() } ?: u.email, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                if (u.isSuperAdmin) { Spacer(Modifier.size(6.dp)); Chip("ADMIN") }
                if (u.status == "suspended") { Spacer(Modifier.size(6.dp)); Chip("SUSPENDED") }
            }
            val meta = buildString {
                if (u.isSuperAdmin) append("${fmtSize(u.usedBytes)} used · unlimited")
                else append("${fmtSize(u.usedBytes)} of ${fmtSize(u.quotaBytes)}")
                append(" · ${u.vacationCount} trip${if (u.vacationCount == 1) "" else "s"}")
                // The last-seen part is left out when the server sends no timestamp.
                u.lastSeenAt?.let { append(" · seen ${seenAgo(it)}") }
            }
            Text(meta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Super-admins get no bar because they have no quota to measure against.
            if (!u.isSuperAdmin) {
                Spacer(Modifier.height(5.dp))
                UsageBar(u.usedBytes, u.quotaBytes)
            }
        }
        Spacer(Modifier.size(8.dp))
        Text("Manage", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    }
}

/** used/quota fill bar — primary while under, tertiary at ≥80%, error at/over the quota or with no quota. */
@Composable
private fun UsageBar(used: Long, quota: Long) {
    val u = used.coerceAtLeast(0)
    // A quota of zero or less draws a full bar. Otherwise the ratio is clamped to 0..1: 900 MB of
    // 1 GB gives about 0.88.
    val fraction: Float = if (quota <= 0) 1f else (u.toDouble() / quota.toDouble()).coerceIn(0.0, 1.0).toFloat()
    val warn = fraction >= 0.8f
    val color = when {
        // Checked before `warn`, so reaching or passing the quota, or having no quota, shows error
        // colour rather than tertiary; 0.88 of a positive quota shows tertiary.
        quota <= 0 || u >= quota -> MaterialTheme.colorScheme.error
        warn -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.primary
    }
    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        // The fill box is skipped when nothing is used, so no zero-width box is drawn.
        if (fraction > 0f) {
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).clip(RoundedCornerShape(2.dp)).background(color))
        }
    }
}

/** A full-width text-link row inside an [AlertDialog]. */
@Composable
private fun ActionRow(text: String, enabled: Boolean, danger: Boolean = false, onClick: () -> Unit) {
    // The button handles enabling and the click, and the inner text fills the width with error
    // colour for destructive rows.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(
            text, Modifier.fillMaxWidth().padding(vertical = 2.dp),
            color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
private fun Chip(text: String) {
    // A small badge used for the ADMIN and SUSPENDED markers in `UserRow`.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSecondaryContainer)
    }
}

/** "1.5 GB" / "300 MB". */
private fun fmtSize(bytes: Long): String {
    // At 1 GB or more, whole values print as "2 GB" and others go through `fmtOneDecimal`. Below
    // that, integer division gives whole MB, so 314572800 bytes gives "300 MB" and 500 KB gives "0
    // MB".
    val gb = bytes.toDouble() / GB
    if (gb >= 1.0) return if (gb % 1.0 == 0.0) "${gb.toInt()} GB" else "${fmtOneDecimal(gb)} GB"
    return "${bytes / (1024 * 1024)} MB"
}

/** Server ISO-8601 instant -> "3m ago" style, em-dash when it can't be parsed. */
private fun seenAgo(iso: String): String {
    return try {
        // Timestamps in the future are clamped to "0s ago". Each unit uses integer division, so
        // 5400 s reads "1h ago" and 90000 s reads "1d ago".
        val nowSec = epochMillisNow() / 1000
        val then = parseIsoSeconds(iso) ?: return "—"
        val s = (nowSec - then).coerceAtLeast(0)
        when {
            s < 60 -> "${s}s ago"
            s < 3600 -> "${s / 60}m ago"
            s < 86400 -> "${s / 3600}h ago"
            else -> "${s / 86400}d ago"
        }
    } catch (_: Exception) {
        "—"
    }
}

/** Map an admin `{error}` HTTP failure to plain language; any other failure reads as an unreachable server. */
private fun adminErr(e: Throwable): String {
    if (e is WaypointHttpException) {
        // Reading the body is wrapped in `runCatching`, so an unreadable body becomes an empty
        // string, which matches no key and falls through to the generic message with the status
        // code.
        val body = runCatching { e.errorBody }.getOrNull().orEmpty()
        // Takes the first JSON string value of an "error" field, e.g. `{"error": "forbidden"}`
        // gives forbidden; escaped quotes inside the value end the match early.
        val key = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        return when (key) {
            "last_super_admin" -> "You can't remove the last super-admin."
            "cannot_demote_self" -> "You can't remove your own admin here."
            "cannot_suspend_self" -> "You can't suspend your own account."
            "cannot_delete_self" -> "You can't delete your own account here."
            "unauthorized" -> "Session expired — sign in again."
            "forbidden" -> "Super-admins only."
            else -> "Action failed (HTTP ${e.code})."
        }
    }
    // Any failure that is not a `WaypointHttpException` gets this message, including non-network
    // exceptions.
    return "Couldn't reach the server."
}
