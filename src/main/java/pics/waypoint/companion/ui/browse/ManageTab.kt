/*
 * Builds the Manage tab of a trip screen in Compose: it loads the trip's photos through
 * ManageActions, shows them in a grid, and lets the user edit one photo, hide, show or delete
 * several, or move the whole trip to Trash. ManageTab owns all list, selection and dialog state
 * and passes plain values and callbacks down to SelectionBar, ManageTile and PhotoEditorDialog.
 * The only state those hold is the editor's draft fields. Each write changes the local list first
 * and then calls ManageActions in a coroutine; a failure restores the affected photos from a
 * snapshot and reports through notify. deleteTripError turns a failed trip delete into a message
 * by reading an error code out of the HTTP body.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.WaypointHttpException

/**
 * The "Manage" tab: a selectable photo grid (tap = edit dialog with
 * description + hidden toggle; long-press = multi-select with Hide / Show /
 * Delete) plus a trip-delete action. Every write is applied optimistically
 * and reverted on failure.
 */
@Composable
fun ManageTab(
    actions: ManageActions,
    slug: String,
    tripTitle: String? = null,
    ownOnly: Boolean = false,
    onTripDeleted: (id: String, title: String) -> Unit = { _, _ -> },
    notify: (String) -> Unit = {},
    onAddPhotos: (() -> Unit)? = null,
    onManageMembers: (() -> Unit)? = null,
) {
    // Coroutines launched here belong to the composition, so pending writes and resume reloads are
    // cancelled when ManageTab leaves the screen.
    val scope = rememberCoroutineScope()
    // The grid, the dialog counts and every snapshot read this list. It is always replaced, never
    // mutated, so a saved reference keeps the old contents.
    var photos by remember { mutableStateOf<List<PhotoDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Selection mode and the selected ids move together; exitSelection is the one place that
    // clears both.
    var selectionMode by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // True only while a bulk request is in flight. It disables the bar's actions but not tile
    // taps.
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<PhotoDto?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmTripDelete by remember { mutableStateOf(false) }
    // Guards the trip delete against a second submit and keeps the dialog open while the request
    // runs.
    var tripDeleting by remember { mutableStateOf(false) }

    // A failed load keeps the current list and only notifies, so a reload can't blank a grid that
    // was already showing; a cancelled one ends quietly.
    suspend fun reload() {
        // runCatching would also swallow coroutine cancellation, which is why the failure branch
        // rethrows it instead of showing a load error when the screen goes away.
        runCatching { actions.loadPhotos(slug, ownOnly) }
            .onSuccess { d ->
                // newest taken first
                photos = d.photos.sortedByDescending { it.takenAt ?: "" }
                    .let { if (ownOnly) it.filter { p -> p.mine } else it }
            }
            .onFailure {
                // Cancellation skips the loading = false that follows reload in the
                // LaunchedEffect, which is harmless because that effect is being torn down.
                if (it is kotlinx.coroutines.CancellationException) throw it
                notify("Couldn't load photos")
            }
    }

    // Reload when the slug changes, and again on every resume after the
    // first one, so returning to the screen shows the current library.
    var reachedResume by remember(slug) { mutableStateOf(false) }
    // Only a slug change shows the spinner; resume reloads refresh the grid in place.
    LaunchedEffect(slug) { loading = true; reload(); loading = false }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The first resume only sets the flag, since the LaunchedEffect has already loaded.
        // reachedResume is keyed on slug, so the first resume after a slug change is skipped as
        // well.
        if (reachedResume) scope.launch { reload() } else reachedResume = true
    }

    // Both the Cancel button and the start of every bulk action come through here.
    fun exitSelection() { selectionMode = false; selected = emptySet() }

    // Callers pass "hide", "show" or "delete". Any value other than "delete" is treated as a
    // visibility change, with hidden = (action == "hide").
    fun runBulk(action: String) {
        // The ids are copied before exitSelection empties selected, so the request still gets the
        // photos the user picked.
        val ids = selected.toList()
        if (ids.isEmpty()) return
        // Keep the list as it was before the write; on failure only these photos are restored,
        // so other changes made since stay.
        val snapshot = photos
        // optimistic update, then revert on failure
        photos = if (action == "delete") photos.filterNot { it.id in selected }
        else photos.map { p ->
            if (p.id in selected) p.copy(hidden = action == "hide") else p
        }
        // This runs after the optimistic update because that update reads selected.
        exitSelection()
        scope.launch {
            busy = true
            // Placing also before onFailure clears busy on both success and failure.
            runCatching { actions.bulk(slug, action, ids) }
                .also { busy = false }
                .onFailure {
                    // Example: snapshot [A, B, C], ids [B], and the current list [A2, C] after
                    // another edit. The rebuilt list is [A2, B, C]: B comes from the snapshot, and
                    // A2 and C come from the current list.
                    photos = snapshot.mapNotNull { s -> if (s.id in ids) s else photos.find { it.id == s.id } }
                    notify("Action failed — reverted")
                }
        }
    }

    // The list is saved before the change so the failure path can restore this one photo as it
    // was.
    fun saveEdit(dto: PhotoDto, description: String, hidden: Boolean) {
        val snapshot = photos
        photos = photos.map {
            if (it.id == dto.id) it.copy(description = description, hidden = hidden) else it
        }
        // The dialog closes at once; the server call runs afterwards in the background.
        editing = null
        scope.launch {
            // There is no busy flag here, so edits to different photos can be in flight at the
            // same time.
            runCatching { actions.patch(slug, dto.id, description, hidden) }
                .onFailure {
                    // Only this photo goes back, so a bulk change made since stays.
                    photos = photos.map { p -> if (p.id == dto.id) snapshot.find { it.id == p.id } ?: p else p }
                    notify("Save failed — reverted")
                }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (selectionMode) {
            // canHide gates Show, Hide and Delete alike, so none of them can run while a bulk
            // request is pending or nothing is selected.
            SelectionBar(
                count = selected.size,
                canHide = !busy && selected.isNotEmpty(),
                onHide = { runBulk("hide") },
                onShow = { runBulk("show") },
                onDelete = { confirmDelete = true },
                onCancel = { exitSelection() },
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header row only appears outside selection mode, where the SelectionBar takes
                // its place.
                Text(
                    if (ownOnly) "Your photos on this trip. Long-press to select. Tap to edit caption or visibility."
                    else "Long-press a photo to select. Tap to edit caption or visibility.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // With ownOnly the trip-level actions are not offered, only photo edits.
                if (!ownOnly) {
                    // Add is only offered when the caller wires it.
                    if (onAddPhotos != null) {
                        TextButton(onClick = onAddPhotos) { Text("Add") }
                    }
                    if (onManageMembers != null) {
                        TextButton(onClick = onManageMembers) { Text("Members") }
                    }
                    TextButton(onClick = { confirmTripDelete = true }) {
                        Text("Delete trip", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }

        when {
            // loading is checked first, so the empty list present during the first load shows the
            // spinner instead of the empty message.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // A failed first load keeps the empty list, so it lands here and shows the empty
            // message.
            photos.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (ownOnly) "No photos from you yet — add some from the Upload tab."
                    else "No photos yet.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by id keeps each tile tied to its photo when items are removed or
                // reordered.
                items(photos, key = { it.id }) { p ->
                    ManageTile(
                        dto = p,
                        selected = p.id in selected,
                        selectionMode = selectionMode,
                        onClick = {
                            if (selectionMode) {
                                // Deselecting the last tile leaves selection mode on, with a count
                                // of 0 and the actions disabled.
                                selected = if (p.id in selected) selected - p.id else selected + p.id
                            } else editing = p
                        },
                        onLongClick = {
                            selectionMode = true
                            selected = if (p.id in selected) selected - p.id else selected + p.id
                        },
                    )
                }
            }
        }
    }

    // saveEdit gets the photo the dialog was opened with, and only its id is used to find it in
    // the list.
    editing?.let { p ->
        PhotoEditorDialog(
            dto = p,
            onDismiss = { editing = null },
            onSave = { d, h -> saveEdit(p, d, h) },
        )
    }

    // The title count comes from selected, which still holds the ids because runBulk clears them
    // only after the user confirms.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${selected.size} photo${if (selected.size == 1) "" else "s"}?") },
            text = { Text("This removes them from the album for everyone.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; runBulk("delete") }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }

    // While tripDeleting is true, an outside tap or back press cannot close the dialog.
    if (confirmTripDelete) {
        AlertDialog(
            onDismissRequest = { if (!tripDeleting) confirmTripDelete = false },
            title = { Text("Delete this trip?") },
            text = {
                Text(
                    "“${tripTitle ?: "This trip"}” and its ${photos.size} " +
                        "photo${if (photos.size == 1) "" else "s"} will move to " +
                        "Trash. You can restore it from Settings › Recently deleted " +
                        "for 30 days — after that it's permanently deleted."
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !tripDeleting,
                    onClick = {
                        tripDeleting = true
                        scope.launch {
                            try {
                                // A failure here skips the dialog close, so the dialog stays open
                                // and finally re-enables its buttons for another try.
                                val report = actions.deleteTrip(slug)
                                confirmTripDelete = false
                                // The count shown comes from the server report, not from the local
                                // photos.size.
                                val n = report.deleted
                                notify("Moved to Trash — $n photo${if (n == 1) "" else "s"}. Restorable for 30 days in Settings › Recently deleted.")
                                // The title falls back to "This trip", the same text the dialog
                                // showed, so callers always get a non-null title. The trip is
                                // passed by id, which is what restoring it from Trash takes.
                                onTripDeleted(report.id, tripTitle ?: "This trip")
                            } catch (e: kotlinx.coroutines.CancellationException) {
                                // Rethrown so a cancelled delete is not reported as an error;
                                // finally still runs.
                                throw e
                            } catch (t: Throwable) {
                                // Server reasons arrive as {"error": code }; map the
                                // known codes to copy, fall back to HTTP status.
                                notify(deleteTripError(t))
                            } finally { tripDeleting = false }
                        }
                    },
                ) {
                    Text(
                        if (tripDeleting) "Deleting…" else "Move to Trash",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(enabled = !tripDeleting, onClick = { confirmTripDelete = false }) { Text("Cancel") }
            },
        )
    }
}

/** Map a deleteTrip failure to human copy. */
fun deleteTripError(t: Throwable): String {
    // Reading errorBody sits inside runCatching, so a body that cannot be read counts as an empty
    // one and falls through to the HTTP status message.
    if (t is WaypointHttpException) {
        // Takes the first string value of an "error" key. A missing key or a non-string value
        // gives null, which goes to the else branch.
        val code = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
            .find(runCatching { t.errorBody }.getOrNull() ?: "")?.groupValues?.get(1)
        return when (code) {
            "cannot_delete_root" -> "This trip can't be deleted."
            "unauthorized" -> "Session expired — sign in again."
            "forbidden" -> "Only the trip's owner can delete it."
            else -> "Couldn't delete the trip (HTTP ${t.code})."
        }
    }
    // A non-HTTP failure shows its own message, or the fallback when the message is null.
    return t.message ?: "Couldn't reach the server."
}

@Composable
private fun SelectionBar(
    count: Int,
    canHide: Boolean,
    onHide: () -> Unit,
    onShow: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // The bar only shows state it is given and calls back; it changes nothing itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(count.toString(), fontWeight = FontWeight.Bold)
        // This weighted empty box pushes the buttons to the right edge.
        Box(Modifier.weight(1f))
        TextButton(onClick = onShow, enabled = canHide) { Text("Show") }
        TextButton(onClick = onHide, enabled = canHide) { Text("Hide") }
        TextButton(onClick = onDelete, enabled = canHide) {
            Text("Delete", color = MaterialTheme.colorScheme.error)
        }
        // Cancel is always enabled, so the user can leave selection mode even while a bulk request
        // runs.
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ManageTile(
    dto: PhotoDto,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // combinedClickable tells a tap from a long press; ManageTab decides what each one does.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Hidden photos are dimmed to 0.45 alpha, and the badge below adds a label.
        AsyncImage(
            model = dto.thumb,
            contentDescription = dto.place,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(if (dto.hidden) 0.45f else 1f),
        )
        if (dto.hidden) {
            Text(
                "HIDDEN",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // The scrim and check only appear in selection mode; outside it, selected is not drawn.
        if (selectionMode) {
            // scrim + check for the selected state
            Box(
                Modifier
                    .fillMaxSize()
                    .background(if (selected) Color.Black.copy(alpha = 0.35f) else Color.Transparent)
            )
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Selected",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                )
            }
        }
    }
}

@Composable
private fun PhotoEditorDialog(
    dto: PhotoDto,
    onDismiss: () -> Unit,
    onSave: (description: String, hidden: Boolean) -> Unit,
) {
    // Keying on dto.id resets the draft when the dialog opens for another photo, but keeps typing
    // across recompositions for the same one.
    var description by remember(dto.id) { mutableStateOf(dto.description) }
    var hidden by remember(dto.id) { mutableStateOf(dto.hidden) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit photo") },
        text = {
            Column {
                // captions are capped at 2000 characters
                OutlinedTextField(
                    value = description,
                    onValueChange = { if (it.length <= 2000) description = it },
                    label = { Text("Caption") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Hidden in gallery", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Hidden photos aren't shown to viewers.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Toggling only changes the draft; nothing is sent until Save.
                    Switch(checked = hidden, onCheckedChange = { hidden = it })
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(description, hidden) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
