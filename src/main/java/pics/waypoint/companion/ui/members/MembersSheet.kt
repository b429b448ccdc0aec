/*
 * Shows a trip's members and pending invites in a bottom sheet and lets an admin invite, revoke
 * and remove. MembersSheet keeps all form and list state in remembered MutableState holders and
 * passes them to suspend helpers launched on its scope. sendInvite, revokeInvite and removeMember
 * each call MemberActions, then run reload on success, so the lists always come from the server
 * again. Errors go to two slots: createErr for the invite form and listErr for loading, revoking
 * and removing. Removing and revoking open a confirmation dialog first and start the network call
 * only after the user confirms.
 */
package pics.waypoint.companion.ui.members

import android.content.Intent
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
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.CreateInviteResponse
import pics.waypoint.companion.data.net.InviteDto
import pics.waypoint.companion.data.net.MemberDto
import pics.waypoint.companion.data.net.WaypointHttpException

/** A selectable member role: key, label and a short description. */
private data class RoleChoice(val key: String, val label: String, val blurb: String)

/**
 * The list order sets the chip order, and each key is the role string sent to actions.invite.
 */
private val ROLES = listOf(
    RoleChoice("viewer", "Viewer", "Sees the map and the photos."),
    RoleChoice("uploader", "Uploader", "Adds photos and edits their own."),
    RoleChoice("admin", "Admin", "Edits every photo and invites people."),
)

/**
 * A role key not in ROLES is shown as the raw key.
 */
private fun roleLabel(key: String) = ROLES.firstOrNull { it.key == key }?.label ?: key

/**
 * The trip's people: members and pending invites, an invite form (email and role) whose link can
 * be copied or sent, revoking an invite and removing a member, each after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MembersSheet(
    actions: MemberActions,
    slug: String,
    tripName: String,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state opens the sheet fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val emailState = remember { mutableStateOf("") }
    // The form starts on the Uploader role.
    val roleState = remember { mutableStateOf("uploader") }
    val creatingState = remember { mutableStateOf(false) }
    val createdState = remember { mutableStateOf<CreateInviteResponse?>(null) }
    // Starts true, so "Loading…" shows before the first reload finishes.
    val loadingListState = remember { mutableStateOf(true) }
    val invitesState = remember { mutableStateOf<List<InviteDto>>(emptyList()) }
    val membersState = remember { mutableStateOf<List<MemberDto>>(emptyList()) }
    // Set by reload, revokeInvite and removeMember; cleared only by a successful reload.
    val listErrState = remember { mutableStateOf<String?>(null) }
    val createErrState = remember { mutableStateOf<String?>(null) }
    // Non-null while that dialog is open.
    var confirmRemove by remember { mutableStateOf<MemberDto?>(null) }
    var confirmRevoke by remember { mutableStateOf<InviteDto?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Started from the sheet's own content, so the lists load once the sheet is showing.
        LaunchedEffect(slug) { reload(loadingListState, actions, slug, invitesState, membersState, listErrState) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Members", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                "Invite people to “$tripName” by email.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Text typed here is kept in emailState and cleared after a successful invite.
            OutlinedTextField(
                value = emailState.value,
                onValueChange = { emailState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Email") },
                placeholder = { Text(text = "them@example.com") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // Exactly one chip is selected at a time, the one whose key matches roleState.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (r in ROLES) {
                    FilterChip(selected = roleState.value == r.key, onClick = { roleState.value = r.key }, label = { Text(r.label) })
                }
            }
            // Shows the description of the role that is currently picked.
            ROLES.firstOrNull { it.key == roleState.value }?.let {
                Text(it.blurb, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Only invite failures appear here; list failures are shown lower down.
            createErrState.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Disabled while a request is in flight or the email is blank, which prevents a second
            // send.
            Button(
                onClick = {
                    // The e-mail and role are read from their states when the button is pressed.
                    creatingState.value = true
                    createErrState.value = null
                    scope.launch {
                        sendInvite(
                            actions, slug, emailState, roleState, creatingState, createdState,
                            loadingListState, invitesState, membersState, listErrState, createErrState,
                        )
                    }
                },
                enabled = !creatingState.value && emailState.value.isNotBlank(),
            ) { Text(if (creatingState.value) "Inviting…" else "Invite") }

            // The link of the invite just made, to copy or hand to another app.
            createdState.value?.let { c ->
                Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = RoundedCornerShape(14.dp)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The server response says whether the invite was also emailed.
                        Text(
                            "Invite ready" + if (c.emailed) " · emailed" else "",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(c.link, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Copies the same link that is shown above.
                            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(c.link)) }) { Text(text = "Copy") }
                            // Opens the system chooser with the link as plain text. The flag lets
                            // the activity start from a non-activity context, and runCatching
                            // makes a launch failure do nothing.
                            OutlinedButton(onClick = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, "Join “$tripName”")
                                    .putExtra(Intent.EXTRA_TEXT, c.link)
                                runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            }) {
                                // Share icon, a small gap and the label, in one row.
                                Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.height(18.dp)) ;Spacer(modifier = Modifier.width(6.dp)) ;Text(text = "Send\u2026")
                            }
                        }
                    }
                }
            }

            // Separates the invite form from the people list.
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            // Shown while a reload runs; the lists from before stay visible under it.
            if (loadingListState.value) Text("Loading…", style = MaterialTheme.typography.bodySmall)
            listErrState.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Members come first, then the pending invites.
            for (m in membersState.value) {
                // An owner's row shows "Owner" whatever its role key says.
                PersonRow(m.email, if (m.isOwner) "Owner" else roleLabel(m.role)) {
                    // The owner can't be removed.
                    if (!m.isOwner) TextButton(onClick = { confirmRemove = m }) { Text("Remove") }
                }
            }
            // The heading is hidden when no invite is pending.
            if (invitesState.value.isNotEmpty()) {
                Text("Pending invites", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                for (i in invitesState.value) {
                    PersonRow(i.email, roleLabel(i.role)) {
                        TextButton(onClick = { confirmRevoke = i }) { Text("Revoke") }
                    }
                }
            }
        }
    }

    // The dialog shows the member's email, and it closes before the removal request starts.
    confirmRemove?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            title = { Text(text = "Remove") },
            text = { Text("${m.email} will lose access to “$tripName”.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = null
                    scope.launch { removeMember(actions, slug, m, loadingListState, invitesState, membersState, listErrState) }
                }) { Text(text = "Confirm", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = null }) { Text(text = "Cancel") } },
        )
    }
    // Confirming closes the dialog and starts the revoke; a failure is shown in the list error
    // slot.
    confirmRevoke?.let { i ->
        AlertDialog(
            onDismissRequest = { confirmRevoke = null },
            title = { Text(text = "Revoke") },
            text = { Text("The invite link sent to ${i.email} stops working.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke = null
                    scope.launch { revokeInvite(actions, slug, i, loadingListState, invitesState, membersState, listErrState) }
                }) { Text(text = "Confirm", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmRevoke = null }) { Text(text = "Cancel") } },
        )
    }
}

/**
 * One person line: email above the role label, with the trailing action pushed to the end by the
 * weighted column.
 */
@Composable
private fun PersonRow(email: String, role: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(email, style = MaterialTheme.typography.bodyMedium)
            Text(role, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        action()
    }
}

/** Loads members and the invites still pending; a failure keeps the lists and sets the error. */
private suspend fun reload(
    loadingList: MutableState<Boolean>,
    actions: MemberActions,
    slug: String,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String?>,
) {
    // Set on entry, so the sheet shows "Loading…" even when reload is called after an invite,
    // revoke or removal.
    loadingList.value = true
    // Any exception from the list call lands in onFailure, which keeps the old lists and replaces
    // only the error text.
    runCatching { actions.list(slug) }
        .onSuccess { resp ->
            // Accepted, revoked and expired invites stay on the server's list; only pending ones
            // are shown.
            invites.value = resp.invites.filter { it.status == "pending" }
            members.value = resp.members
            listErr.value = null
        }
        .onFailure { listErr.value = "Couldn't load members." }
    // Reset after both success and failure.
    loadingList.value = false
}

/** Server reasons arrive as {"error": code}; the known codes get copy, others the HTTP status. */
private fun inviteErrorText(t: Throwable): String {
    // For HTTP failures the code is pulled from the body; {"error": "bad_email"} yields
    // "bad_email" and its message.
    if (t is WaypointHttpException) {
        // A null body becomes an empty string, which makes the match null, so the else branch
        // reports the status, for example "HTTP 409".
        val code = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(t.errorBody ?: "")?.groupValues?.get(1)
        return when (code) {
            "bad_email" -> "That email doesn’t look right."
            "already_member" -> "They’re already a member of this trip."
            "forbidden" -> "Only the trip’s admins can invite people."
            "unauthorized" -> "Session expired — sign in again."
            else -> "Couldn't create the invite (HTTP ${t.code})."
        }
    }
    // For other failures the exception's own message is shown, with a fixed text when that message
    // is null.
    return t.message ?: "Couldn't reach the server."
}

// Sends the invite; on success stores the response, clears the e-mail field and reloads the lists.
internal suspend fun sendInvite(
    actions: MemberActions,
    slug: String,
    email: MutableState<String>,
    role: MutableState<String>,
    creating: MutableState<Boolean>,
    created: MutableState<CreateInviteResponse?>,
    loadingList: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String?>,
    createErr: MutableState<String?>,
) {
    // Reads the email and role at the moment the request runs.
    runCatching { actions.invite(slug, email.value, role.value) }
        .onSuccess { resp ->
            creating.value = false
            // Replaces any earlier invite card with the new link.
            created.value = resp
            // Clearing the email disables Invite until another address is typed.
            email.value = ""
            // Reloads so the new invite appears under Pending invites.
            reload(loadingList, actions, slug, invites, members, listErr)
        }
        .onFailure { e ->
            creating.value = false
            // The earlier invite card stays; only the error text is added.
            createErr.value = inviteErrorText(e)
        }
}

// Revokes the invite and reloads the lists; a failed revoke is shown as the list error.
internal suspend fun revokeInvite(
    actions: MemberActions,
    slug: String,
    dto: InviteDto,
    loadingList: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String?>,
) {
    // On success the list comes from the server again, not from editing the local list.
    runCatching { actions.revokeInvite(slug, dto.id) }
        .onSuccess { reload(loadingList, actions, slug, invites, members, listErr) }
        .onFailure { listErr.value = "Couldn't revoke that invite." }
}

/**
 * Removes a member, then reloads both lists; a failure sets the list error and keeps the lists as
 * they were.
 */
private suspend fun removeMember(
    actions: MemberActions,
    slug: String,
    dto: MemberDto,
    loadingList: MutableState<Boolean>,
    invites: MutableState<List<InviteDto>>,
    members: MutableState<List<MemberDto>>,
    listErr: MutableState<String?>,
) {
    // On a failed removal no reload runs, so the removed member stays listed.
    runCatching { actions.removeMember(slug, dto.id) }
        .onSuccess { reload(loadingList, actions, slug, invites, members, listErr) }
        .onFailure { listErr.value = "Couldn't remove that member." }
}
