/*
 * Runs the home screen from local Compose state: two lists loaded together from the repository, a
 * loading flag, an error, and flags that open each dialog or sheet. Every reload goes through
 * `reloadKey`: pulling to refresh, Try again, a changed cover, and the helpers given that key all
 * bump it, and the load effect runs again. Creating, removing and undo work in coroutines on the
 * screen's scope and report back through the states passed to them. The cover picker is its own
 * dialog composable and reports only whether the cover changed.
 */
package pics.waypoint.companion.ui.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.UpdateGate
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.SavedShareDto
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.brand.WaypointWordmark
import pics.waypoint.companion.ui.share.ShareActions
import pics.waypoint.companion.ui.share.ShareSheet
import pics.waypoint.companion.ui.update.UpdateButton

/**
 * Home: my trips and the shares saved to my library. Creates a trip, sets a trip's cover, shares a
 * trip, opens or removes a saved share, and offers Undo for a trip the browse screen moved to
 * Trash. Search, History and Settings are reached from the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    container: AppContainer,
    onSettings: () -> Unit,
    onHistory: () -> Unit,
    onBrowse: (String) -> Unit,
    onSearch: () -> Unit,
    pendingDelete: String?,
    onPendingDeleteConsumed: () -> Unit,
) {
    // The screen's coroutine scope, used for create, remove, cover saves and update dismissal, so
    // that work is tied to this composable.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Shared by the undo offer and the remove helper, which both report through this host.
    val snackbarHostState = remember { SnackbarHostState() }
    val vacations = remember { mutableStateOf<List<VacationDto>>(emptyList()) }
    val shared = remember { mutableStateOf<List<SavedShareDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumping the key loads both lists again (pull to refresh, a restored trip, a new cover).
    val reloadKey = remember { mutableStateOf(0) }
    // Create-dialog state: whether it is open, the typed name, whether a request is running, and
    // the request's error.
    val showCreate = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val createErr = remember { mutableStateOf<String?>(null) }
    // Each of these non-null values opens its overlay: the cover picker, the share sheet, or the
    // remove confirmation.
    val coverPickerFor = remember { mutableStateOf<VacationDto?>(null) }
    val shareFor = remember { mutableStateOf<VacationDto?>(null) }
    val removeShared = remember { mutableStateOf<SavedShareDto?>(null) }
    // Null until the store emits, so a dismissed update never flashes up meanwhile.
    val settings = container.settingsStore.flow.collectAsState(initial = null)
    val available = UpdateGate.available.collectAsState()

    // Both lists come from one repository call. A failure only sets the error, so lists from an
    // earlier success stay on screen.
    LaunchedEffect(reloadKey.value) {
        loading.value = true
        container.repository.vacations()
            .onSuccess {
                vacations.value = it.vacations
                shared.value = it.shared
                error.value = null
            }
            // The fallback text covers exceptions that carry no message.
            .onFailure { error.value = it.message ?: "Couldn't load your trips." }
        // Cleared after either outcome. This flag also drives the pull-to-refresh indicator.
        loading.value = false
    }

    // The payload is reported consumed only after the snackbar is answered or times out, so it
    // is offered once and the key does not change under the running effect.
    LaunchedEffect(pendingDelete) {
        if (pendingDelete != null) {
            // Suspends while the undo offer is shown, and `onPendingDeleteConsumed` is called only
            // after it returns.
            undoTripMove(pendingDelete, snackbarHostState, container, reloadKey)
            onPendingDeleteConsumed()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { WaypointWordmark(fontSize = 22.sp) },
                actions = {
                    IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, contentDescription = "Search") }
                    IconButton(onClick = onHistory) { Icon(Icons.Filled.History, contentDescription = "Upload history") }
                    IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings") }
                },
            )
        },
        floatingActionButton = {
            // Each opening of the dialog starts from an empty name and clears an earlier error.
            FloatingActionButton(onClick = { newName.value = ""; createErr.value = null; showCreate.value = true }) {
                Icon(Icons.Filled.Add, contentDescription = "New trip")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = loading.value,
            onRefresh = { reloadKey.value = reloadKey.value + 1 },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A newer version than the one last dismissed; "Not now" stores its code.
                val avail = available.value
                val dismissed = settings.value?.dismissedUpdateCode
                // The card needs both values. With an available version code of 42, a dismissed
                // code of 41 shows it and 42 hides it.
                if (avail != null && dismissed != null && avail.latestVersionCode > dismissed) {
                    item(key = "update") {
                        Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = RoundedCornerShape(16.dp)) {
                            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("A new version is available", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                                if (avail.message.isNotBlank()) {
                                    Text(avail.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
                                }
                                // The update button gets the app's update manager and the
                                // available release.
                                UpdateButton(container.updateManager, avail, modifier = Modifier.fillMaxWidth())
                                // Dismissal runs in a coroutine because the settings store is
                                // written asynchronously.
                                TextButton(onClick = { scope.launch { dismissUpdate(container, avail) } }) { Text("Not now") }
                            }
                        }
                    }
                }
                // An error shows only while there is no list to show instead.
                val err = error.value
                when {
                    // The error and Try again appear only while both lists are empty. With any
                    // trip or share loaded, the error is not shown here.
                    err != null && vacations.value.isEmpty() && shared.value.isEmpty() -> item {
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(8.dp))
                            // Retrying bumps the reload key, so the load effect runs again.
                            OutlinedButton(onClick = { reloadKey.value = reloadKey.value + 1 }) { Text("Try again") }
                        }
                    }
                    // The empty note waits until loading has finished, so it does not show during
                    // the first load.
                    !loading.value && vacations.value.isEmpty() && shared.value.isEmpty() -> item {
                        Text(
                            "No trips yet. Tap + to create your first one.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 24.dp),
                        )
                    }
                }
                // Keyed by trip id, so cards keep their identity across reloads.
                items(vacations.value, key = { it.id }) { v ->
                    TripCard(
                        trip = v,
                        onClick = { onBrowse(v.slug) },
                        // Only admins can open the cover picker; for other roles the long press
                        // does nothing.
                        onLongClick = { if (v.role == "admin") coverPickerFor.value = v },
                        // Only admins and uploaders get a share action.
                        onShare = if (v.role == "admin" || v.role == "uploader") { { shareFor.value = v } } else null,
                    )
                }
                // The "Shared with you" header appears only when there is at least one saved
                // share.
                if (shared.value.isNotEmpty()) {
                    item {
                        Text(
                            "Shared with you",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                // Saved shares are keyed by share id, separately from the trip ids above.
                items(shared.value, key = { it.shareId }) { s ->
                    SavedShareCard(
                        share = s,
                        // Shares with a PIN or no usable slug cannot be browsed in-app and are
                        // handed to any app that handles the openUrl.
                        onOpen = {
                            val slug = s.slug
                            // Browse in-app when possible; PIN-protected or slug-less shares go to an external viewer.
                            if (!s.pinProtected && !slug.isNullOrBlank()) {
                                // The slug is known to be non-blank here, so the share opens in
                                // the in-app browse screen.
                                onBrowse(slug)
                            } else {
                                // A failing startActivity, such as when no app handles the URL, is swallowed so the
                                // tap does nothing instead of crashing.
                                runCatching {
                                    // The share's `openUrl` is handed to the system as an
                                    // ACTION_VIEW intent.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.openUrl)))
                                }
                            }
                        },
                        // Only marks the share; the confirmation below does the removal.
                        onRemove = { removeShared.value = s },
                    )
                }
            }
        }
    }

    // `creating` is set before the request starts, so Create, Cancel and outside taps are all
    // disabled from the first click.
    if (showCreate.value) {
        // Taps outside the dialog and Cancel are ignored while a create request runs.
        AlertDialog(
            onDismissRequest = { if (!creating.value) showCreate.value = false },
            title = { Text("New trip") },
            text = {
                Column {
                    OutlinedTextField(
                        value = newName.value,
                        onValueChange = { newName.value = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Trip name") },
                        singleLine = true,
                    )
                    createErr.value?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !creating.value,
                    onClick = {
                        creating.value = true
                        createErr.value = null
                        scope.launch { createTrip(container, newName, creating, showCreate, vacations, error, createErr) }
                    },
                ) { Text(if (creating.value) "Creating…" else "Create") }
            },
            dismissButton = {
                TextButton(enabled = !creating.value, onClick = { showCreate.value = false }) { Text("Cancel") }
            },
        )
    }

    // The picker shows while a trip is marked, and every `onDone` outcome closes it.
    coverPickerFor.value?.let { v ->
        CoverPicker(
            vacation = v,
            container = container,
            setCover = { slug, photoId -> container.repository.setCover(slug, photoId).getOrThrow() },
            // A changed cover reloads the list so the card shows it.
            onDone = { changed ->
                coverPickerFor.value = null
                if (changed) reloadKey.value = reloadKey.value + 1
            },
        )
    }

    // The share sheet closes by clearing `shareFor`.
    shareFor.value?.let { v ->
        ShareSheet(
            actions = remember { ShareActions(container.repository) },
            vacation = v,
            onDismiss = { shareFor.value = null },
        )
    }

    // The dialog is cleared before the removal starts, so it closes at once. The removal reports
    // through the snackbar and the reload key.
    removeShared.value?.let { target ->
        AlertDialog(
            onDismissRequest = { removeShared.value = null },
            title = { Text("Remove “${target.name}”?") },
            confirmButton = {
                TextButton(onClick = {
                    removeShared.value = null
                    scope.launch { removeSavedShare(container, target, reloadKey, snackbarHostState) }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removeShared.value = null }) { Text("Cancel") } },
        )
    }
}

/** A share someone saved to my library: cover, name, who shared it; tap opens, the cross removes. */
@Composable
private fun SavedShareCard(share: SavedShareDto, onOpen: () -> Unit, onRemove: () -> Unit) {
    // The whole card opens the share on tap. The trailing cross has its own click handler for
    // removal.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onOpen)
            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gradient from the trip id fills the thumbnail, and a non-blank cover is drawn over
        // it. With no cover, only the gradient shows.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(vacationGradient(share.vacationId)),
        ) {
            share.cover?.takeIf { it.isNotBlank() }?.let { cover ->
                AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    share.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The lock icon appears only on PIN-protected shares, which open outside the app.
                if (share.pinProtected) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Lock, contentDescription = "PIN protected", modifier = Modifier.size(14.dp))
                }
            }
            Text(
                buildString {
                    // The result reads, for example, "Shared by <name> · their photos · 3 photos".
                    // A count of 1 gives "1 photo", and a count of 0 adds nothing.
                    append(share.sharerName?.let { "Shared by $it" } ?: "Shared with you")
                    if (share.scope == "own") append(" · their photos")
                    if (share.photoCount > 0) append(" · ${share.photoCount} photo${if (share.photoCount == 1) "" else "s"}")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The cross's description includes the share name, so screen readers can tell the remove
        // buttons apart.
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, contentDescription = "Remove ${share.name}") }
    }
}

/**
 * Full-screen grid of the trip's photos; tapping one makes it the cover. [onDone] tells whether
 * the cover changed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CoverPicker(
    vacation: VacationDto,
    container: AppContainer,
    setCover: suspend (String, String) -> Unit,
    onDone: (changed: Boolean) -> Unit,
) {
    // Picker state: whether a save is running, the loaded photos (null until loaded), and any load
    // or save error.
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf<List<PhotoDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Photos are loaded once per trip slug. A failure leaves `photos` null and sets a fixed error
    // message.
    LaunchedEffect(vacation.slug) {
        container.repository.photos(vacation.slug)
            .onSuccess { photos.value = it.photos }
            .onFailure { error.value = "Couldn't load this trip's photos." }
    }
    // Full width instead of the platform dialog width, so the grid can use the whole screen.
    // Dismissing reports no change.
    Dialog(onDismissRequest = { onDone(false) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Choose a cover photo") },
                    navigationIcon = {
                        IconButton(onClick = { onDone(false) }) {
                            // The auto-mirrored arrow flips in right-to-left layouts, and the onBackground tint matches
                            // the icon to the theme's foreground colour.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Close",
                                tint = MaterialTheme.colorScheme.onBackground,
                            )
                        }
                    },
                )
            },
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                }
                val list = photos.value
                when {
                    // The spinner shows only while photos are still loading with no error. A
                    // failed load shows just the error text above.
                    list == null -> if (error.value == null) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                    list.isEmpty() -> Text(
                        "This trip has no photos yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                    else -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(104.dp),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping a thumbnail asks to make that photo the cover, and taps during a
                        // running save are ignored.
                        items(list, key = { it.id }) { dto ->
                            Box(modifier = Modifier.aspectRatio(1.0F).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = {
                                coverPickerChoose(scope, saving, error, onDone, setCover, vacation, dto.id)
                            }), contentAlignment = Alignment.TopStart) {
                                // The photo's thumbnail URL is cropped to fill the square tile.
                                AsyncImage(model = dto.thumb, contentDescription = null,
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Saves [photoId] as the cover; taps while a save runs are ignored, and a failure stays in the picker. */
private fun coverPickerChoose(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onDone: (changed: Boolean) -> Unit,
    setCover: suspend (String, String) -> Unit,
    vacation: VacationDto,
    photoId: String,
) {
    // The check and the flag set happen on the same click, so a second tap before the coroutine
    // starts is already blocked.
    if (saving.value) return
    saving.value = true
    error.value = null
    scope.launch {
        // Any exception from `setCover` becomes a failure. A failure leaves the picker open with a
        // retry message, and a success reports that the cover changed.
        runCatching { setCover(vacation.slug, photoId) }
            .onSuccess { onDone(true) }
            .onFailure { error.value = "Couldn't set the cover — try again." }
        // Reset after success and failure alike. On success, `onDone(true)` has already run by
        // this point.
        saving.value = false
    }
}
