/*
 * Shows a modal bottom sheet in which a trip's admin creates whole-trip share links, and a
 * co-traveler creates links for their own photos or asks the owner for a whole-trip link.
 * ShareSheet keeps the form, the banner for a newly created link and the fetched link list in
 * remembered state. Its create, decide and revoke helpers launch coroutines on the sheet's scope,
 * call ShareActions, and on success call reload, so the request section and the link list are
 * refetched from the server after each successful action. PendingRequestRow and ShareRow each draw
 * one entry and report taps back through callbacks. shareErrorText turns a failure into the
 * message written to the form's or the list's error slot.
 */
package pics.waypoint.companion.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.CreateShareResponse
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.ui.copySensitiveText
import pics.waypoint.companion.ui.shareSystemText

/**
 * Pairs the key sent to the server as the expiry with the text shown on the chips and in the rows.
 */
private data class Expiry(val key: String, val label: String)

/**
 * Share / request a trip sheet: co-travelers may share only their own photos;
 * whole-trip links from a co-traveler wait for the owner's approval. An optional
 * recipient email can be given with a link. The list shows every link you may see here.
 */
private val EXPIRIES = listOf(
    Expiry("24h", "24 hours"), Expiry("7d", "7 days"), Expiry("30d", "30 days"),
    Expiry("90d", "90 days"), Expiry("1y", "1 year"),
)
/**
 * Turns a server duration key back into its chip label. A null or unlisted key gives null, so
 * callers add " · for …" only for one of the five keys: "7d" gives "7 days", but "14d" adds
 * nothing.
 */
private fun expiryLabel(key: String?) = EXPIRIES.firstOrNull { it.key == key }?.label

/**
 * Draws the whole sheet for one vacation. isAdmin sets the default scope, whether the scope chips
 * and the request section appear, and how the link list is filtered.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ShareSheet(
    actions: ShareActions,
    vacation: VacationDto,
    onDismiss: () -> Unit,
) {
    // Opens the sheet straight to full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Coroutines from create, decide and revoke run in this composition-bound scope, so they are
    // cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Only the exact role string "admin" counts as admin; any other value, null included, gets the
    // co-traveler layout.
    val isAdmin = vacation.role == "admin"

    // Existing links visible to you (list).
    val shares = remember { mutableStateOf<List<ShareDto>>(emptyList()) }
    // Starts true so the first frame shows "Loading…" rather than "No links yet." before the
    // initial reload finishes.
    val loadingList = remember { mutableStateOf(true) }
    // Shared by reload, decide and revoke. While it is non-null, the list section shows this text
    // in place of the rows, and only a successful reload clears it.
    val listErr = remember { mutableStateOf<String?>(null) }

    // Form state.
    val label = remember { mutableStateOf("") }
    // The value is sent unchanged as the scope, so a co-traveler's request still goes out as
    // "trip"; willRequest changes only the UI text and drops the email.
    val kind = remember { mutableStateOf(if (isAdmin) "trip" else "own") } // own|trip (trip auto→request for non-admins)
    // Must equal one of the EXPIRIES keys so that a chip shows as selected; create resets it to
    // the same "30d".
    val expiryKey = remember { mutableStateOf("30d") }
    val pinEnabled = remember { mutableStateOf(false) }
    // Holds digits only, at most eight, because the PIN field filters its input.
    val pin = remember { mutableStateOf("") }
    // Recipient email, re-typed to confirm.
    val email = remember { mutableStateOf("") }
    // Compared with email ignoring case, and shown only once email has text.
    val emailConfirm = remember { mutableStateOf("") }
    // Disables the create button while a request is in flight, so a second tap cannot launch a
    // second create.
    val working = remember { mutableStateOf(false) }
    // Only create writes this form-level message; list failures go to listErr.
    val error = remember { mutableStateOf<String?>(null) }
    // Shown right after creation / request.
    val created = remember { mutableStateOf<CreateShareResponse?>(null) }

    /** Reload the links you may see (e.g. after revoking or acting on a request). */
    suspend fun reload() {
        // Set before the fetch, so during every reload the list section shows "Loading…" and hides
        // the rows and their revoke buttons.
        loadingList.value = true
        try {
            // Replaces the list wholesale; pendingRequests and the visible list are both rebuilt
            // from it on the next recomposition.
            shares.value = actions.list(vacation.slug)
            listErr.value = null
        } catch (_: Throwable) {
            // On failure the previous shares value is kept, but the error text takes precedence in
            // the list's when and hides it.
            listErr.value = "Couldn't load existing links."
        }
        // Cleared after either outcome, so the when can go on to show the error or the rows.
        loadingList.value = false
    }

    // Hands the link to the system share helper together with a line built from the trip name.
    fun shareLink(link: String) {
        shareSystemText(link, "${vacation.name} — shared with you on WayPoint")
    }

    // Initial load.
    LaunchedEffect(vacation.slug) { reload() }

    // Co-traveler "Whole trip" → a request the owner has to approve.
    val willRequest = !isAdmin && kind.value == "trip"

    // Admin: whole-trip requests awaiting the owner's decision, shown
    // separately from the "Links for this trip" list below.
    val pendingRequests = shares.value.let { all -> all.filter { it.state == "pending" } }

    // A switched-off PIN is valid. When it is on, length alone decides, because the input is
    // already digits-only: "123" keeps the button disabled, "1234" enables it.
    val pinValid = !pinEnabled.value || pin.value.length in 4..8
    // Typo guard: when an email is typed, the confirmation must match.
    val emailMismatch = !willRequest && email.value.isNotBlank() &&
        !email.value.equals(emailConfirm.value, ignoreCase = true)

    // Repeats the checks behind the button's enabled state, then launches the request. It writes
    // error and working, and on success it resets the form, sets created and reloads.
    fun create() {
        // Clears the last message so an old failure does not linger while a retry runs.
        error.value = null
        // The same 4–8 rule as pinValid.
        if (pinEnabled.value && pin.value.length !in 4..8) {
            error.value = "PIN must be 4–8 digits."; return
        }
        // The same test as emailMismatch. A request skips it because its email is discarded
        // anyway.
        if (!willRequest && email.value.isNotBlank() && !email.value.equals(emailConfirm.value, ignoreCase = true)) {
            error.value = "The two email addresses don't match — please re-type them."; return
        }
        // Set before the launch, so in the same frame the button is disabled and reads "Working…".
        working.value = true
        scope.launch {
            try {
                // Trimmed blank labels and blank emails become null. The PIN is sent only while
                // the switch is on, and the email is dropped for a whole-trip request.
                val res = actions.create(
                    slug = vacation.slug,
                    // Co-traveler "Whole trip" becomes a request for the owner.
                    scope = kind.value,
                    expiry = expiryKey.value,
                    label = label.value.trim().ifBlank { null },
                    pin = if (pinEnabled.value) pin.value else null,
                    // Recipient email (not for requests).
                    email = if (willRequest) null else email.value.trim().ifBlank { null },
                )
                // Clear the form back to its defaults.
                label.value = ""; kind.value = if (vacation.role == "admin") "trip" else "own"
                // Resets every field to the same defaults the remembered state starts with,
                // including the role-based scope.
                expiryKey.value = "30d"; pinEnabled.value = false; pin.value = ""
                email.value = ""; emailConfirm.value = ""
                // Set after the reset so the banner shows this response. It stays until a later
                // successful create replaces it.
                created.value = res
                // reload catches its own failures, so a failed refresh after a successful create
                // shows in the list slot, not as a form error.
                reload()
            } catch (t: Throwable) {
                // On failure the form keeps its values so the user can retry without retyping.
                error.value = shareErrorText(t)
            } finally { working.value = false }
        }
    }

    // Owner approves/denies a co-traveler's pending whole-trip request.
    fun decide(share: ShareDto, approve: Boolean, onFailed: () -> Unit) {
        // The owner's decision runs on the sheet's scope; on success the row is not reset, and the
        // reload removes the request instead.
        scope.launch {
            try {
                // After this succeeds, reload drops the request from pendingRequests, so its keyed
                // row leaves composition.
                actions.decide(vacation.slug, share.id, approve)
                reload()
            } catch (t: Throwable) {
                // Decide and revoke failures go to the list's error slot, not the form's. The next
                // successful reload clears it. The request's row is usable again for a retry.
                listErr.value = shareErrorText(t)
                // Lets the row clear its busy flag so Approve and Deny can be tapped again.
                onFailed()
            }
        }
    }

    // Cancels a pending request or revokes a live link through the same server call.
    fun revoke(share: ShareDto) {
        scope.launch {
            try {
                // No callback goes back to ShareRow; a successful reload rebuilds the row from the
                // new state.
                actions.revoke(vacation.slug, share.id)
                reload()
            } catch (t: Throwable) {
                // With listErr set, the list section shows this message in place of all rows until
                // a later reload succeeds; the request section above still shows.
                listErr.value = shareErrorText(t)
            }
        }
    }

    // Dismissal is reported to the caller through onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Scrolls vertically because the form, the banner and both lists can together be taller
        // than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Share, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text("Share this trip", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // The intro text depends on the role: admins share the whole trip, and co-travelers
            // are told that whole-trip sharing needs the owner's approval.
            Text(
                if (isAdmin) {
                    "Create a private link to “${vacation.name}”. Anyone with the link can view the map & photos — no account needed. Hidden photos stay hidden."
                } else {
                    "Share your photos from “${vacation.name}” with a private link — no account needed to view. Want to share the whole trip? Ask below: the owner gets an email and your link goes live once they approve."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // ─── Admin: whole-trip share requests awaiting your decision ───
            if (isAdmin && pendingRequests.isNotEmpty()) {
                // Shown only to admins, and only while at least one fetched share is in state
                // "pending".
                Spacer(Modifier.height(6.dp))
                Text("Share requests", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    "A co-traveler wants to share the whole trip. Their link stays dark until you decide; the timer starts when you approve.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                for (r in pendingRequests) {
                    // key(r.id) binds each row's busy and confirmDeny state to its request, so
                    // when one request drops out after a reload, the remaining rows keep their own
                    // state and do not take a neighbour's.
                    key(r.id) { PendingRequestRow(r) { approve, onFailed -> decide(r, approve, onFailed) } }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
            }

            // ─── The message right after creation / request ─────────────
            val c = created.value
            // Shown only after a successful create, for the link returned by that call.
            if (c != null) {
                Spacer(Modifier.height(6.dp))
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // For a live link the flags are appended in order: emailed but not saved
                        // to the account gives "Link ready · emailed".
                        Text(
                            text = if (c.pending) {
                                "Request sent — owner’s approval pending"
                            } else {
                                "Link ready" +
                                    (if (c.emailed) " · emailed" else "") +
                                    (if (c.savedToAccount) " · in their account ✓" else "")
                            },
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Shows at most two lines with an ellipsis; Copy still copies the full
                        // c.link.
                        Text(
                            c.link,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Goes through the app's sensitive-copy helper with a clip label
                            // rather than a plain clipboard write.
                            OutlinedButton(onClick = { copySensitiveText("Waypoint share link", c.link) }) {
                                Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.height(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Copy")
                            }
                            // System share sheet — only for a live link.
                            if (!c.pending) {
                                // Hidden for pending requests, since the link does not work until
                                // the owner approves.
                                OutlinedButton(onClick = { shareLink(c.link) }) {
                                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.height(16.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Share…")
                                }
                            }
                        }
                        // The footer text tells the user the link is shown only in this banner,
                        // both for a request and for a live link.
                        Text(
                            if (c.pending) {
                                "The owner has been emailed. Copy the link now (it isn’t shown again) — it starts working the moment they approve, and we’ll email you either way."
                            } else {
                                "Copy it now — for security the link isn’t shown again. You can always create a new one."
                            },
                            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("New link", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)

            // Scope — admin: Whole trip by default (chip hidden, exactly one
            // option). Co-traveler: own | trip (→ owner approval).
            if (!isAdmin) {
                // Only co-travelers choose a scope; for admins kind stays "trip".
                Text("What it shows", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = kind.value == "own",
                        onClick = { kind.value = "own" },
                        label = { Text("Only my photos") },
                    )
                    FilterChip(
                        selected = kind.value == "trip",
                        onClick = { kind.value = "trip" },
                        label = { Text("Whole trip") },
                    )
                }
                // The explanation appears only while a co-traveler has "Whole trip" selected.
                if (willRequest) {
                    Text(
                        "The owner gets an email and decides. Your link goes live when they approve — and its timer starts then, not now.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Input is cut to 60 characters, so pasting 80 keeps the first 60; create trims it
            // before sending.
            OutlinedTextField(
                value = label.value,
                onValueChange = { label.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label (optional)") },
                placeholder = { Text("e.g. For the family WhatsApp group") },
                singleLine = true,
            )

            // Expiry
            Text("Link expires", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 4.dp))
            // One chip per EXPIRIES entry. Each tap replaces expiryKey, so exactly one chip is
            // selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (e in EXPIRIES) {
                    FilterChip(
                        selected = expiryKey.value == e.key,
                        onClick = { expiryKey.value = e.key },
                        label = { Text(e.label) },
                    )
                }
            }

            // Optional PIN
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.height(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // The weight pushes the switch to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Require a PIN", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "An extra 4–8 digit code to open the link",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Turning the switch off clears the PIN, so turning it back on starts from an
                // empty field.
                Switch(checked = pinEnabled.value, onCheckedChange = { pinEnabled.value = it; if (!it) pin.value = "" })
            }
            if (pinEnabled.value) {
                // Non-digits are stripped and the result is capped at 8, so typing "12a34567890"
                // stores "12345678".
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = { pin.value = it.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN (4–8 digits)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
            }

            // Optional recipient email, re-typed to confirm; skipped for
            // co-traveler whole-trip requests.
            if (!willRequest) {
                // Trimmed on every change, so leading or trailing spaces are never kept in the
                // field.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Recipient email (optional)") },
                    placeholder = { Text("they@example.com") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // The confirm field shows only while email has text. Clearing email hides it but
                // leaves emailConfirm's value in place.
                if (email.value.isNotBlank()) {
                    // The red state appears only once the confirmation has text, while the button
                    // stays disabled whenever an email is entered and the confirmation, even an
                    // empty one, does not match.
                    OutlinedTextField(
                        value = emailConfirm.value,
                        onValueChange = { emailConfirm.value = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Re-type to confirm") },
                        placeholder = { Text("they@example.com") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        isError = emailConfirm.value.isNotBlank() &&
                            !email.value.equals(emailConfirm.value, ignoreCase = true),
                    )
                    // The warning shows only while an email is entered.
                    Text(
                        "⚠️ Double-check the address: anyone with this link can view the trip, and if it belongs to a WayPoint member the trip appears in their account automatically.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Only create's validation and request failures appear here, just above the button.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // The label follows this precedence: "Working…" first, then "Ask the owner" for a
            // request, then "Submit" when an email is entered, else "Create link".
            Button(
                onClick = { create() },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                // Typo guard: with an email entered, the confirmation must match.
                enabled = !working.value && pinValid && !emailMismatch,
            ) { Text(if (working.value) "Working…" else if (willRequest) "Ask the owner" else if (email.value.isNotBlank()) "Submit" else "Create link") }

            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
            // The heading depends on the role; admins see every visible link, with the creator's
            // name on links that are not theirs.
            Text(
                if (isAdmin) "Links for this trip" else "Your links for this trip",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )

            // Admin only sees resolved links here; pending requests are handled above.
            val visible = if (isAdmin) shares.value.filterNot { it.state == "pending" } else shares.value
            // Loading wins over the error and the error wins over the rows, so the rows disappear
            // during every reload.
            when {
                loadingList.value -> Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                listErr.value != null -> Text(listErr.value!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // For an admin this also shows when every fetched share is pending, since those
                // are filtered out of this list.
                visible.isEmpty() -> Text("No links yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                else -> for (s in visible) {
                    // key(s.id) keeps each row's revoke confirmation with its share when the list
                    // changes.
                    key(s.id) { ShareRow(s, showCreator = isAdmin) { revoke(s) } }
                }
            }
        }
    }
}

/**
 * Draws one pending whole-trip request for the owner: who asked, the request's details, and
 * Approve or a two-step Deny.
 */
@Composable
private fun PendingRequestRow(share: ShareDto, onDecide: (Boolean, onFailed: () -> Unit) -> Unit) {
    // Set on either decision and cleared only through the onFailed callback, which disables all
    // buttons meanwhile.
    val busy = remember { mutableStateOf(false) }
    // Switches the buttons to the Deny?/Keep confirmation pair.
    val confirmDeny = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            share.createdByName ?: "A co-traveler",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Label "Family", key "7d" and a PIN give "“Family” · whole trip · for 7 days · PIN"; a
        // blank label and an unknown key leave just "whole trip".
        buildString {
            share.label?.takeIf { it.isNotBlank() }?.let { append("“$it” · ") }
            append("whole trip")
            expiryLabel(share.durationKey)?.let { append(" · for $it") }
            if (share.hasPin) append(" · PIN")
        }.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Deny takes two steps like revoke, but approve goes through on one tap. busy is set
            // before onDecide and cleared only if the decision fails. Otherwise the row stays
            // disabled until a reload removes the request from pendingRequests and its key leaves
            // composition.
            if (confirmDeny.value) {
                // Confirm the deny.
                TextButton(
                    onClick = { busy.value = true; onDecide(false) { busy.value = false } },
                    enabled = !busy.value,
                ) {
                    // Tapping this sends the denial; the row stays until a reload removes the
                    // request.
                    Text("Deny?", color = MaterialTheme.colorScheme.error)
                }
                // Backs out of the confirmation without contacting the server.
                TextButton(onClick = { confirmDeny.value = false }, enabled = !busy.value) { Text("Keep") }
            } else {
                // Denying asks for confirmation first.
                Button(
                    onClick = { busy.value = true; onDecide(true) { busy.value = false } },
                    enabled = !busy.value,
                ) { Text("Approve") }
                // This first tap only arms the confirmation.
                OutlinedButton(
                    onClick = { confirmDeny.value = true },
                    enabled = !busy.value,
                ) { Text("Deny") }
            }
        }
    }
}

/**
 * Draws one resolved or pending link with its status line and a two-step revoke or cancel control.
 */
@Composable
private fun ShareRow(share: ShareDto, showCreator: Boolean, onRevoke: () -> Unit) {
    // Arms the two-step revoke; it stays armed until Keep is tapped or the row leaves composition.
    val confirm = remember { mutableStateOf(false) }
    // A null or blank label shows as "Untitled link".
    val label = share.label?.takeIf { it.isNotBlank() } ?: "Untitled link"
    // Named states win. Any other state shows the first ten characters of expiresAt, or "Never
    // expires" when expiresAt is null.
    val status = when {
        share.state == "revoked" -> "Revoked"
        share.state == "expired" -> "Expired"
        share.state == "denied" -> "Denied"
        // A pending request adds its chosen duration only when the key is in EXPIRIES.
        share.state == "pending" -> "Awaiting approval" + (expiryLabel(share.durationKey)?.let { " · for $it" } ?: "")
        else -> share.expiresAt?.let { "Expires ${it.take(10)}" } ?: "Never expires"
    }
    val scopeLabel = if (share.scope == "own") {
        // Another person's own-photos link uses the first word of their name, so "First Last"
        // gives "First’s photos".
        if (share.mine) "My photos" else "${(share.createdByName ?: "their").substringBefore(" ")}’s photos"
    } else "Whole trip"
    // Dead links get a muted label colour.
    val dead = share.state == "revoked" || share.state == "denied" || share.state == "expired"

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        label,
                        fontWeight = FontWeight.SemiBold,
                        color = if (dead) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The lock icon has a content description, so screen readers announce PIN
                    // protection.
                    if (share.hasPin) {
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Filled.Lock, contentDescription = "PIN protected", modifier = Modifier.height(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // A co-traveler's own live link with no expiry and one view reads "My photos ·
                // Never expires · 1 view".
                val line = buildString {
                    if (showCreator && !share.mine) { append(share.createdByName ?: "co-traveler"); append(" · ") }
                    append(scopeLabel); append(" · ")
                    append(status)
                    append(" · ")
                    // Every count other than 1 is plural, so 0 gives "0 views".
                    append("${share.viewCount} view" + (if (share.viewCount == 1) "" else "s"))
                    // Added only when lastViewedAt is set, cut to its first ten characters.
                    share.lastViewedAt?.let { append(" · last ${it.take(10)}") }
                }
                Text(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The control is hidden once revokedAt is set or the request was denied. An expired
            // link without revokedAt still offers Revoke.
            if (share.revokedAt == null && share.state != "denied") {
                if (confirm.value) {
                    // The row stays armed after this tap; the reload that follows rebuilds it with
                    // the new state.
                    TextButton(onClick = onRevoke) { Text("Tap to revoke", color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = { confirm.value = false }) { Text("Keep") }
                } else {
                    // A pending share shows "Cancel request" but goes through the same
                    // confirmation and revoke call.
                    AssistChip(onClick = { confirm.value = true }, label = { Text(if (share.state == "pending") "Cancel request" else "Revoke") })
                }
            }
        }
    }
}

/**
 * Maps a failure to user-facing text. For WaypointHttpException the server's "error" code picks a
 * message; other throwables fall back to their own message.
 */
fun shareErrorText(t: Throwable): String {
    if (t is WaypointHttpException) {
        // Reading errorBody is wrapped, so a throwing or null body becomes "" and the regex then
        // finds nothing.
        val body = runCatching { t.errorBody }.getOrNull() ?: ""
        // Takes the first "error" string value: a body of {"error":"bad_pin"} yields "bad_pin".
        val err = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        // A missing or unlisted code falls through to the generic text with the status, e.g. code
        // 500 gives "Couldn’t create the link (HTTP 500)."
        return when (err) {
            "too_many_shares" -> "This trip has too many active links. Revoke one first."
            "too_many_pending" -> "You already have open whole-trip requests — wait for the owner to decide."
            "bad_pin" -> "PIN must be 4–8 digits."
            "bad_expiry" -> "Co-traveler links can last at most 1 year."
            "unauthorized" -> "Session expired — sign in again."
            "forbidden" -> "You don’t have permission to share this trip."
            "bad_email" -> "That email doesn’t look right."
            else -> "Couldn’t create the link (HTTP ${t.code})."
        }
    }
    // Non-HTTP failures show their own message, or the reach-the-server text when that message is
    // null.
    return t.message ?: "Couldn’t reach the server."
}
