/*
 * Builds the settings screen as one scrolling column of sections, with dialogs drawn on top of it,
 * all driven by the settings store's flow, a count of pending uploads, the update gate's flows and
 * two server calls made once when the screen opens. Every change goes through the local helper
 * act, which runs a suspend call on the screen's coroutine scope and turns any failure into the
 * red error line under the title. Turning on Vacation Mode or location sharing first checks
 * runtime permissions and, if any are missing, asks for them through launchers whose callbacks
 * pick up where the toggle left off. Dialogs open and close through plain boolean or nullable
 * state, which each dialog's buttons reset.
 */
package pics.waypoint.companion.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pics.waypoint.companion.BuildConfig
import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.data.UpdateGate
import pics.waypoint.companion.data.db.UploadItem
import pics.waypoint.companion.data.net.CaptionQuotaDto
import pics.waypoint.companion.data.net.MeResponse
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.media.UploadQuality
import pics.waypoint.companion.ui.theme.brandCoral
import pics.waypoint.companion.ui.update.UpdateButton
import pics.waypoint.companion.util.Permissions

/**
 * The account and app settings: who is signed in and where, Vacation Mode and its upload rules,
 * the theme, the AI-caption allowance, updates, the server, feedback, and the way out to the
 * admin, trash and help screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onVacations: () -> Unit,
    onMonitoring: () -> Unit,
    onUsers: () -> Unit,
    onTrash: () -> Unit,
    onHelp: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Until the store emits, the screen draws from a default Settings(); the State itself is kept
    // so blockedBy can read the current settings rather than this snapshot.
    val settingsState = container.settingsStore.flow.collectAsState(initial = Settings())
    val settings = settingsState.value
    // Both stay null until the one-shot load below fills them, and they stay null if that load
    // fails.
    var me by remember { mutableStateOf<MeResponse?>(null) }
    var captions by remember { mutableStateOf<CaptionQuotaDto?>(null) }
    val pending by container.db.uploadDao().countByStatusFlow(UploadItem.PENDING).collectAsState(initial = 0)
    // The reason starts as null, and its producer is relaunched whenever the pending count
    // changes.
    val blocked by produceState<String?>(null, pending) { blockedBy(context, pending, settingsState) }
    val available by UpdateGate.available.collectAsState()
    val required by UpdateGate.required.collectAsState()

    // Each flag or value below opens one of the dialogs drawn after the Scaffold; switchTo holds
    // the server the user picked, and null means no switch dialog.
    var askPresence by remember { mutableStateOf(false) }
    var pickEnd by remember { mutableStateOf(false) }
    var changingPassword by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf(false) }
    var switchTo by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Failures leave the rows that need them out; the account row falls back to the stored email.
    LaunchedEffect(Unit) {
        // The two calls run one after the other, so captions are fetched only after me has
        // finished; getOrNull turns a failure into null instead of an error message.
        me = container.repository.me().getOrNull()
        captions = container.repository.captionQuota().getOrNull()
    }

    // A failure with no message still shows a fixed text, and the shown error stays until a later
    // failure replaces it or Vacation Mode is turned on successfully.
    fun act(block: suspend () -> Unit) {
        scope.launch { runCatching { block() }.onFailure { error = it.message ?: "Something went wrong." } }
    }

    fun turnOnVacationMode() = act {
        enableVacationMode(container)
        // This runs only if enableVacationMode returned without throwing, so a failed enable
        // leaves its own error on screen and skips the presence question.
        error = null
        // The live-location question is asked once, the first time the mode goes on.
        if (!container.settingsStore.flow.first().presenceAsked) askPresence = true
    }

    fun sharePresence(on: Boolean) = act {
        container.settingsStore.setPresenceEnabled(on)
        // The reporter re-reads the settings: it starts only while the mode is on and sharing.
        container.tripLocation.refresh()
    }

    // The callback receives a map from each requested permission to whether it was granted; only
    // the photo entry decides, so a refused notification permission still lets the mode turn on.
    val vacationPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The mode needs the photos; notifications are only its status line.
        if (it[photoPermission()] == true) turnOnVacationMode()
        else error = "Vacation Mode needs access to your photos."
    }
    // Either fine or coarse access is enough, because any true value in the result map counts.
    val locationPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (true in it.values) sharePresence(true)
        else error = "Sharing your location needs location access."
    }

    // Turning the mode off needs no permission; turning it on goes straight ahead only when every
    // permission in the list is already held, and otherwise the launcher's callback resumes the
    // flow.
    fun onVacationToggle(on: Boolean) {
        if (!on) act { disableVacationMode(container) }
        else if (vacationPermissionNames().all { granted(context, it) }) turnOnVacationMode()
        else vacationPermissions.launch(vacationPermissionNames())
    }

    fun onPresenceToggle(on: Boolean) {
        // Switching sharing off never asks for permission; switching it on without location access
        // requests both fine and coarse access and waits for the callback.
        if (!on || Permissions.hasLocationAccess(context)) sharePresence(on)
        else locationPermissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    // The outer padding from Scaffold comes before the scroll and the inner 20 dp after it, so the
    // margin scrolls with the content.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Section("Account")
            // Uses the email from the server's me response when it loaded, otherwise the stored
            // sign-in email, and an empty string if neither is known.
            Text(
                "Signed in as ${me?.user?.email ?: container.repository.signedInEmail().orEmpty()}",
                style = MaterialTheme.typography.bodyMedium,
            )
            Muted("on ${serverName(settings.baseUrl)}")
            SettingRow("Password") { OutlinedButton(onClick = { changingPassword = true }, content = changeLabel) }

            Section("Vacation Mode")
            SwitchRow("Vacation Mode", "Uploads new photos on its own", settings.vacationModeOn, ::onVacationToggle)
            SettingRow("Upload to", settings.selectedName ?: "No trip chosen") {
                OutlinedButton(onClick = onVacations) { Text("Choose") }
            }
            // An end time of 0 means no automatic turn-off, so the Clear button appears only when
            // a positive end time is stored.
            SettingRow(
                "Turn off automatically",
                if (settings.modeEndAtSec > 0L) "On ${endText(settings.modeEndAtSec)}" else "Never",
            ) {
                if (settings.modeEndAtSec > 0L) TextButton(onClick = { act { resetAutoOff(container) } }, content = clearLabel)
                TextButton(onClick = { pickEnd = true }) { Text("Set") }
            }
            SwitchRow(
                "Share my location",
                "Trip members see you on the trip map while Vacation Mode is on",
                settings.presenceEnabled,
                ::onPresenceToggle,
            )
            // The pending count and sync controls show only while the mode is on; for example, 3
            // pending with reason "wifi" reads "3 waiting · waiting for Wi-Fi", and a reason
            // blockedText has no words for gives "3 waiting to upload".
            if (settings.vacationModeOn) {
                Muted(
                    blockedText(blocked)?.let { "$pending waiting · $it" } ?: "$pending waiting to upload",
                )
                Row {
                    OutlinedButton(onClick = { container.vacationMode.syncNow() }, content = syncNowLabel)
                    // Resume appears for any non-null reason, including one blockedText does not
                    // put into words, and the current reason is handed to resumeAfterReason.
                    if (blocked != null) {
                        Spacer(Modifier.width(8.dp))
                        TextButton(onClick = { act { resumeAfterReason(blocked, container) } }) { Text("Resume") }
                    }
                }
            }

            Section("Uploads")
            SwitchRow("Wi-Fi only", "Wait for Wi-Fi before uploading", settings.wifiOnly) {
                act { setWifiOnlyAndReapply(container, it) }
            }
            SwitchRow("Only while charging", "Wait for the charger before uploading", settings.chargingOnly) {
                act { updateChargingOnly(container, it) }
            }
            Spacer(Modifier.height(6.dp))
            Text("Upload quality", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            for (tier in UploadQuality.entries) {
                // The stored quality id is mapped back to a tier through UploadQuality.from, and
                // exactly the tier equal to that result shows as selected.
                val selected = UploadQuality.from(settings.uploadQuality) == tier
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected) { act { updateUploadQuality(container, tier.id) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio button takes no click of its own, so the selectable row is the
                    // single click target and a tap is not handled twice.
                    RadioButton(selected = selected, onClick = null)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(tier.label, style = MaterialTheme.typography.bodyMedium)
                        Muted(tier.blurb)
                    }
                }
            }

            Section("Appearance")
            Row {
                // One chip per entry in THEMES, in list order, with the chip whose mode equals the
                // stored theme mode shown as selected.
                for ((mode, label) in THEMES) {
                    FilterChip(
                        selected = settings.themeMode == mode,
                        onClick = { act { updateThemeMode(container, mode) } },
                        label = { Text(label) },
                    )
                    Spacer(Modifier.width(8.dp))
                }
            }

            Section("AI captions")
            captions?.let { Muted(captionText(it)) }

            Section("App")
            Muted("Version ${BuildConfig.VERSION_NAME}")
            // A required update (the server refuses this version) wins over an optional one.
            (required?.full ?: available)?.let {
                // The red message appears only for a required update; when something is required
                // but has no full value, the optional update is offered in its place under that
                // message.
                required?.let { gate -> Text(gate.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(6.dp))
                UpdateButton(container.updateManager, it, Modifier.fillMaxWidth())
            }
            SettingRow("Recently deleted", "Trips in the Trash") { OutlinedButton(onClick = onTrash, content = openTrashLabel) }
            // The admin rows stay hidden when me failed to load, because a null user does not
            // compare equal to true.
            if (me?.user?.isSuperAdmin == true) {
                SettingRow("Monitoring", "Who's connected via the app") { OutlinedButton(onClick = onMonitoring, content = openMonitoringLabel) }
                SettingRow("Users", "Accounts, quotas and sign-ups") { OutlinedButton(onClick = onUsers, content = openUsersLabel) }
            }

            Section("Server")
            Muted(serverName(settings.baseUrl))
            Row {
                // The button for the server already in use is hidden, so a base URL that matches
                // neither constant shows both buttons.
                if (settings.baseUrl != Settings.PROD_BASE_URL) {
                    OutlinedButton(onClick = { switchTo = Settings.PROD_BASE_URL }, content = useProductionLabel)
                    Spacer(Modifier.width(8.dp))
                }
                if (settings.baseUrl != Settings.STAGING_BASE_URL) {
                    OutlinedButton(onClick = { switchTo = Settings.STAGING_BASE_URL }, content = useStagingLabel)
                }
            }

            Spacer(Modifier.height(20.dp))
            HorizontalDivider()
            TextButton(onClick = onHelp, content = howToUseLabel)
            TextButton(onClick = { feedback = true }, content = sendFeedbackLabel)
            Row {
                // Both links are built from the current base URL, so they follow whichever server
                // is selected.
                TextButton(onClick = { uriHandler.openUri("${settings.baseUrl}/privacy") }, content = privacyPolicyLabel)
                TextButton(onClick = { uriHandler.openUri("${settings.baseUrl}/terms") }, content = termsOfServiceLabel)
            }
            Spacer(Modifier.height(12.dp))
            // Sign-out runs through act, so a failure shows as the error line, and onLoggedOut is
            // passed along to signOutFlow.
            OutlinedButton(
                onClick = { act { signOutFlow(container, onLoggedOut) } },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                content = signOutLabel,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(50.dp), content = backLabel)
            Spacer(Modifier.height(8.dp))
        }
    }

    if (askPresence) {
        AlertDialog(
            // Either answer marks the question as asked, so it is not asked again.
            onDismissRequest = { askPresence = false; act { markPresenceAskedOnDismiss(container) } },
            title = shareLocationTitle,
            text = shareLocationMessage,
            confirmButton = {
                TextButton(onClick = { askPresence = false; onPresenceToggle(true) }, content = shareWhileOnVacationLabel)
            },
            dismissButton = {
                TextButton(onClick = { askPresence = false; act { markPresenceAsked(container) } }, content = notNowLabel)
            },
        )
    }

    // rememberDatePickerState is called only while this branch is composed, so each opening of the
    // picker starts with no day chosen.
    if (pickEnd) {
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickEnd = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickEnd = false
                        // The mode turns off as the chosen day ends, in the phone's time zone.
                        state.selectedDateMillis?.let { ms ->
                            val end = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().plusDays(1)
                            // DatePicker reports the chosen day as midnight UTC, so it is read in
                            // UTC to keep the same calendar day; the next day's start in the
                            // phone's zone is saved, so choosing day D turns the mode off at 00:00
                            // local on D+1.
                            act { setVacationEnd(container, end.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()) }
                        }
                    },
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickEnd = false }, content = cancelLabel) },
        ) { DatePicker(state) }
    }

    // The dialog owns its own fields and closes only through this callback, which clears the flag.
    if (changingPassword) ChangePasswordDialog(container) { changingPassword = false }

    if (feedback) FeedbackDialog(sendFeedback = { rating, message -> sendFeedback(container, rating, message) }, onDone = { feedback = false })

    // The dialog shows the chosen server by name; confirming clears the target first and then
    // switches, passing onLoggedOut along to switchBaseUrl.
    switchTo?.let { target ->
        AlertDialog(
            onDismissRequest = { switchTo = null },
            title = { Text("Switch to ${serverName(target)}?") },
            text = { Text("You'll be signed out and can sign in again on ${serverName(target)}.") },
            confirmButton = {
                TextButton(onClick = { switchTo = null; act { switchBaseUrl(container, target, onLoggedOut) } }, content = switchLabel)
            },
            dismissButton = { TextButton(onClick = { switchTo = null }, content = cancelLabel) },
        )
    }
}

/** Current and new password; the server's refusal shows in the dialog, which stays open. */
@Composable
private fun ChangePasswordDialog(container: AppContainer, onDone: () -> Unit) {
    // The dialog keeps its own scope, and its fields reset each time it is composed afresh.
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var updated by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Once done is set, the fields are replaced by a confirmation and the only remaining button
    // closes the dialog.
    var done by remember { mutableStateOf(false) }
    // While busy, dismissing by tapping outside or pressing back does nothing, so the request
    // cannot lose its dialog mid-flight.
    AlertDialog(
        onDismissRequest = { if (!busy) onDone() },
        title = { Text(if (done) "Password changed" else "Change password") },
        text = {
            if (done) Text("Use your new password the next time you sign in.")
            else Column {
                OutlinedTextField(
                    value = current, onValueChange = { current = it; error = null },
                    label = { Text("Current password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = updated, onValueChange = { updated = it; error = null },
                    label = { Text("New password (min 8 characters)") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            if (done) TextButton(onClick = onDone) { Text("Done") }
            else TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Only emptiness is checked here; the eight-character minimum is left to
                        // the server, whose weak_password answer is shown as text.
                        runCatching { changePassword(container, current, updated) }
                            .onSuccess { done = true }
                            .onFailure { error = passwordErrorText(it) }
                        // busy is reset after either outcome, which enables the button again for
                        // another try after an error.
                        busy = false
                    }
                },
                enabled = !busy && current.isNotEmpty() && updated.isNotEmpty(),
            ) { Text(if (busy) "Saving…" else "Change") }
        },
        dismissButton = { if (!done) TextButton(onClick = onDone, enabled = !busy, content = cancelLabel) },
    )
}

/** The server's `{error}` code as plain language. */
internal fun passwordErrorText(t: Throwable): String {
    // Any failure that is not an HTTP error from the server, such as a lost connection, gets the
    // same reachability message.
    if (t !is WaypointHttpException) return "Couldn't reach the server."
    // Takes the first "error" string value from the response body; a null body becomes empty and
    // yields no match, so the code falls to the generic message.
    val err = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(t.errorBody.orEmpty())?.groupValues?.get(1)
    // A body of {"error":"wrong_password"} gives the wrong-password text, while an unknown code or
    // no code with status 500 gives "Couldn't change the password (HTTP 500)."
    return when (err) {
        "wrong_password" -> "Your current password is wrong."
        "weak_password" -> "The new password must be at least 8 characters."
        "unauthorized" -> "Session expired — sign in again."
        else -> "Couldn't change the password (HTTP ${t.code})."
    }
}

/**
 * Pairs each stored theme value with its chip label, in the order the chips are drawn.
 */
private val THEMES = listOf(Settings.THEME_SYSTEM to "System", Settings.THEME_LIGHT to "Light", Settings.THEME_DARK to "Dark")

/**
 * A base URL that matches neither known server is shown as the raw URL.
 */
private fun serverName(url: String) = when (url) {
    Settings.PROD_BASE_URL -> "Production"
    Settings.STAGING_BASE_URL -> "Staging"
    else -> url
}

/**
 * Shows the end time in the phone's zone as weekday, day of month, abbreviated month and 24-hour
 * time.
 */
private fun endText(sec: Long) =
    DateTimeFormatter.ofPattern("EEE d MMM, HH:mm").format(Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault()))

/** Why uploads wait, as [blockedBy] reports it. */
private fun blockedText(reason: String?) = when (reason) {
    "watcher" -> "paused by Android"
    "wifi" -> "waiting for Wi-Fi"
    "charging" -> "waiting for the charger"
    else -> null
}

/**
 * The cases are checked in order, so a disabled account never shows counts and unlimited wins over
 * a reached limit.
 */
private fun captionText(q: CaptionQuotaDto) = when {
    !q.enabled -> "AI captions aren't on for your account yet."
    q.unlimited -> "Unlimited AI captions."
    q.limitReached -> "All ${q.quota} captions used this month. Photos still upload; captions resume next month."
    else -> "${q.used} of ${q.quota} captions used this month · ${q.remaining} left"
}

/** Photo access, and from Android 13 the notification for the mode's status line. */
private fun photoPermission() =
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * The notification permission is asked for only on Android 13 and later, where it is a runtime
 * permission.
 */
private fun vacationPermissionNames(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(photoPermission(), Manifest.permission.POST_NOTIFICATIONS)
    else arrayOf(photoPermission())

/**
 * Checks the permission as already held, without prompting the user.
 */
private fun granted(context: Context, permission: String) =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Every section heading gets the same space above and below it and the brand colour.
 */
@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(22.dp))
    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = brandCoral)
    Spacer(Modifier.height(8.dp))
}

/**
 * Small secondary text in the surface-variant colour, used for descriptions and status lines.
 */
@Composable
private fun Muted(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** A titled row with its control at the end; its texts read as one item. */
@Composable
private fun SettingRow(
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier.semantics(mergeDescendants = true) {},
    action: @Composable RowScope.() -> Unit,
) {
    // The text column takes all the width left over, which pushes the action to the row's end.
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            body?.let { Muted(it) }
        }
        action()
    }
}

@Composable
private fun SwitchRow(title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so its title is the switch's label.
    SettingRow(title, body, Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange)) {
        // The switch takes no click of its own, so the row's toggleable modifier is the single
        // place a tap changes the value.
        Switch(checked = checked, onCheckedChange = null)
    }
}

// Fixed button labels and dialog texts of the settings screen.
/**
 * Each label takes a RowScope receiver so it fits a button's content slot. Being a top-level val,
 * one lambda instance is reused on every recomposition instead of being rebuilt.
 */
private val shareWhileOnVacationLabel: @Composable (RowScope.() -> Unit) = {
    Text("Share while on vacation")
}
/**
 * Like every label below, it is a fixed text meant for a button's content slot.
 */
private val notNowLabel: @Composable (RowScope.() -> Unit) = {
    Text("Not now")
}
/**
 * The title and message have no RowScope receiver, so they fit plain slots such as a dialog's
 * title and text.
 */
private val shareLocationTitle: @Composable (() -> Unit) = {
    Text("Share your live location?")
}
/**
 * The blank line from the two newlines splits the message into two paragraphs.
 */
private val shareLocationMessage: @Composable (() -> Unit) = {
    Text("Trip members can see where you are on the trip map while Vacation Mode is on \u2014 handy for finding each other on the go.\n\nOnly people on your trip ever see it (never share links), it updates gently to save battery, and it stops the moment Vacation Mode turns off. You can change this any time in Settings.")
}
private val syncNowLabel: @Composable (RowScope.() -> Unit) = {
    Text("Sync now")
}
private val clearLabel: @Composable (RowScope.() -> Unit) = {
    Text("Clear")
}
/**
 * The trash, monitoring and users buttons all read Open, each with its own label val.
 */
private val openTrashLabel: @Composable (RowScope.() -> Unit) = {
    Text("Open")
}
private val changeLabel: @Composable (RowScope.() -> Unit) = {
    Text("Change")
}
private val openMonitoringLabel: @Composable (RowScope.() -> Unit) = {
    Text("Open")
}
private val openUsersLabel: @Composable (RowScope.() -> Unit) = {
    Text("Open")
}
private val useProductionLabel: @Composable (RowScope.() -> Unit) = {
    Text("Use Production")
}
private val useStagingLabel: @Composable (RowScope.() -> Unit) = {
    Text("Use Staging")
}
/**
 * The escape pair is a single emoji written as a surrogate pair, and the two spaces that
 * follow set it apart from the words.
 */
private val howToUseLabel: @Composable (RowScope.() -> Unit) = {
    Text("\ud83d\udcd6  How to use Waypoint")
}
private val sendFeedbackLabel: @Composable (RowScope.() -> Unit) = {
    Text("\ud83d\udcac  Send feedback")
}
private val privacyPolicyLabel: @Composable (RowScope.() -> Unit) = {
    Text("Privacy Policy")
}
private val termsOfServiceLabel: @Composable (RowScope.() -> Unit) = {
    Text("Terms of Service")
}
private val signOutLabel: @Composable (RowScope.() -> Unit) = {
    Text("Sign out")
}
private val backLabel: @Composable (RowScope.() -> Unit) = {
    Text("Back")
}
private val switchLabel: @Composable (RowScope.() -> Unit) = {
    Text("Switch")
}
private val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Cancel")
}
