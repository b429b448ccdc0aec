/*
 * Lets the user pick photos from the device library and queue them for upload to a trip, then
 * shows how that batch is doing. UploadTab checks read permission, loads the MediaStore images
 * into a list and keeps the chosen ids in a shared selection. The Upload button runs
 * onUploadAction, which asks the caption quota and either opens a confirmation dialog or goes
 * straight to startUpload. startUpload writes pending ledger rows, then publishes the batch ids
 * and asks the scheduler to run the upload. UploadTabContent polls the ledger for those ids every
 * second until none is waiting or uploading, then sets the Done phase. All screen state lives in
 * remembered MutableState holders created in UploadTab and passed down by reference, so every
 * helper writes the same values.
 */
package pics.waypoint.companion.ui.browse

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pics.waypoint.companion.data.db.UploadDao
import pics.waypoint.companion.data.db.UploadItem
import pics.waypoint.companion.data.net.CaptionQuotaDto
import pics.waypoint.companion.di.AppContainer

/** Where the current batch stands: nothing sent yet, queued and uploading, or finished. */
sealed interface UploadPhase {
    /**
     * No batch has been started since the tab was composed.
     */
    data object Idle : UploadPhase
    /**
     * Set by startUpload before any row is written; it disables the Upload button and locks the
     * tiles until polling reports Done.
     */
    data object Running : UploadPhase
    /**
     * Counts from the last poll: rows with an uploaded status, and every other row. For example, 3
     * uploaded, 1 failed and 1 skipped give Done(3, 2).
     */
    data class Done(val uploaded: Int, val failed: Int) : UploadPhase
}

/** Library permissions: full access, or on Android 14+ the photos the user selected. */
private fun libraryPermissions(): Array<String> = when {
    // On Android 14 and later both permissions are requested, so a user who grants access to only
    // some photos still counts as granted.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    // Android 13 splits media access by type, so only the images permission is needed here.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

/**
 * True as soon as any one of the permissions is granted; partial access on newer Android is enough
 * to show the grid.
 */
private fun canReadLibrary(context: Context) = libraryPermissions().any {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/** The device's images the app may read, newest first. */
private fun queryLibrary(resolver: ContentResolver): List<PickItem> {
    // The cursor is read by position, so the order of this array must match the getLong(0),
    // getString(1) and getLong(2) calls below.
    val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED)
    val items = mutableListOf<PickItem>()
    // Sorted by date added, newest first. If the query returns a null cursor, nothing is added and
    // the list comes back empty.
    resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { c ->
        while (c.moveToNext()) {
            // The row id is reused as the PickItem id, the selection key and the ledger mediaId,
            // and it is also used to build the content URI.
            val id = c.getLong(0)
            // A missing display name falls back to a generated one; id 42 becomes "photo-42.jpg".
            // The third column is the date added, in seconds.
            items += PickItem(id, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), c.getString(1) ?: "photo-$id.jpg", c.getLong(2))
        }
    }
    // Holds only the images the granted permissions expose, which may be fewer than the whole
    // library.
    return items
}

/**
 * The "Upload" tab: pick photos from the device's library and add them to the trip. The picks
 * are queued as manual rows in the upload ledger and sent by the upload worker; the batch's rows
 * show each photo's progress and errors.
 */
@Composable
fun UploadTab(container: AppContainer, slug: String, tripName: String?) {
    // The context is used for permission checks and the content resolver, not for navigation.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the container, so the DAO is looked up again only if a different container is
    // passed in.
    val uploads = remember(container) { container.db.uploadDao() }
    // Seeded from the permissions already granted, so a user who granted access earlier sees the
    // grid at once.
    var granted by remember { mutableStateOf(canReadLibrary(context)) }
    // Bumped after each permission answer, so "Choose more" re-reads the library.
    var libraryTick by remember { mutableIntStateOf(0) }
    // The library as last queried; the grid reads it, and onUploadAction filters it by the
    // selection.
    val state = remember { mutableStateOf<List<PickItem>>(emptyList()) }
    // Holds MediaStore ids. A snapshot list, so adding or removing an id recomposes the header and
    // the tiles.
    val selected = remember { mutableStateListOf<Long>() }
    // Non-null while the caption dialog is open; it carries the photos to upload and the quota
    // that the text shows.
    val captionConfirm = remember { mutableStateOf<Pair<List<PickItem>, CaptionQuotaDto>?>(null) }
    // Null until the first batch is queued. After that it holds the ids that the progress view
    // polls.
    val batch = remember { mutableStateOf<List<Long>?>(null) }
    // Shared by the button, the tiles and the progress text, so all of them agree on whether a
    // batch is running.
    val phase = remember { mutableStateOf<UploadPhase>(UploadPhase.Idle) }

    // The result map is ignored and the permissions are checked again, since any one grant is
    // enough, including a partial selection.
    val askAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = canReadLibrary(context)
        libraryTick++
    }
    // Reruns whenever access changes or another permission answer arrives, loading the library off
    // the main thread.
    LaunchedEffect(granted, libraryTick) {
        if (granted) state.value = withContext(Dispatchers.IO) { queryLibrary(context.contentResolver) }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header shows the trip name when nothing is picked and the count otherwise; a
            // null tripName reads "this trip".
            Text(
                if (selected.isEmpty()) "Pick photos to add to “${tripName ?: "this trip"}”." else "${selected.size} selected",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The picker and upload actions appear only once the library can be read.
            if (granted) {
                TextButton(onClick = { askAccess.launch(libraryPermissions()) }) { Text(text = "Choose more") }
                // Tapping Upload while a batch runs does nothing, because the button is disabled
                // during Running.
                Button(
                    onClick = { onUploadAction(scope, state, selected, container, captionConfirm, uploads, slug, batch, phase) },
                    enabled = selected.isNotEmpty() && phase.value !is UploadPhase.Running,
                ) { Text(text = "Upload") }
            }
        }
        // Without access, a prompt replaces the grid, and its button asks for the same permissions
        // as "Choose more".
        if (!granted) {
            Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Allow access to your photos to pick the ones to upload.", style = MaterialTheme.typography.bodyLarge)
                Button(onClick = { askAccess.launch(libraryPermissions()) }, modifier = Modifier.padding(top = 12.dp)) { Text("Allow access") }
            }
        } else {
            // The shared states are passed down by reference, so changes made in the grid and the
            // progress view are seen here too.
            UploadTabContent(state.value, scope, uploads, slug, container, captionConfirm, selected, batch, phase)
        }
    }

    // The dialog stays open while captionConfirm holds a value; confirming or cancelling clears it
    // first.
    captionConfirm.value?.let { (toUpload, quota) ->
        AlertDialog(
            onDismissRequest = { captionConfirm.value = null },
            title = { Text(text = "Use AI captioning?") },
            text = {
                Text(
                    "${toUpload.size} photo${if (toUpload.size == 1) "" else "s"} will be captioned automatically." +
                        if (quota.unlimited) "" else " ${quota.remaining} of ${quota.quota} captions left this month.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    captionConfirm.value = null
                    startUpload(scope, container, selected, uploads, slug, batch, phase, toUpload)
                }) { Text(text = "Upload") }
            },
            dismissButton = { TextButton(onClick = { captionConfirm.value = null }) { Text(text = "Cancel") } },
        )
    }
}

/** The picking grid, with the current batch's progress above it. */
@Composable
private fun UploadTabContent(
    items: List<PickItem>,
    scope: CoroutineScope,
    uploads: UploadDao,
    slug: String,
    container: AppContainer,
    captionConfirm: MutableState<Pair<List<PickItem>, CaptionQuotaDto>?>,
    selected: SnapshotStateList<Long>,
    batch: MutableState<List<Long>?>,
    phase: MutableState<UploadPhase>,
) {
    // Ledger rows of the current batch from the last poll; they drive the progress bar, the
    // summary and the row list.
    var rows by remember { mutableStateOf<List<UploadItem>>(emptyList()) }
    // Follows the batch's ledger rows until none is waiting or uploading.
    LaunchedEffect(batch.value) {
        // Nothing is polled until a batch exists. While the first poll still returns no rows, the
        // loop keeps waiting, so Done is never set from an empty result.
        if (batch.value == null) return@LaunchedEffect
        // The loop ends by break, or when batch.value changes and the effect is cancelled.
        while (true) {
            // Reads the batch ids from batch.value each round, so it always polls the current
            // batch.
            rows = loadBatchRows(uploads, slug, batch)
            // Finished means at least one row is present and none is pending or uploading; failed
            // and skipped rows count as finished.
            if (rows.isNotEmpty() && rows.none { it.status == UploadItem.PENDING || it.status == UploadItem.UPLOADING }) {
                // Every row that is not uploaded counts as failed, skipped ones included.
                phase.value = UploadPhase.Done(rows.count { it.status == UploadItem.UPLOADED }, rows.count { it.status != UploadItem.UPLOADED })
                break
            }
            // Polls once a second while rows are still waiting or uploading.
            delay(1000)
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The progress section appears only after a batch exists and its rows have been loaded.
        if (batch.value != null && rows.isNotEmpty()) {
            // Counts the rows that have settled; for example, 4 settled rows out of 5 fill the bar
            // to 0.8.
            val done = rows.count { it.status != UploadItem.PENDING && it.status != UploadItem.UPLOADING }
            // rows is non-empty here, so the division never divides by zero.
            LinearProgressIndicator(progress = { done.toFloat() / rows.size }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            (phase.value as? UploadPhase.Done)?.let {
                Text(
                    "Uploaded ${it.uploaded} of ${rows.size}" + if (it.failed > 0) " · ${it.failed} failed" else "",
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Capped at 160 dp, so a large batch scrolls inside this list rather than pushing the
            // grid off screen.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 160.dp).padding(horizontal = 16.dp)) {
                // Keyed by mediaId, which is the PickItem id, so each row keeps its identity
                // between polls.
                items(rows, key = { it.mediaId }) { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        // Long file names are cut to a single line, which leaves room for the
                        // status text.
                        Text(row.displayName, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                        Text(
                            when (row.status) {
                                // These labels map the ledger statuses; any other status shows the
                                // row's last error, or "Failed".
                                UploadItem.PENDING -> "Waiting"
                                UploadItem.UPLOADING -> "Uploading…"
                                // Failed and skipped rows are drawn in the error colour; the other
                                // statuses use the muted colour.
                                UploadItem.UPLOADED -> "Uploaded"
                                else -> row.lastError ?: "Failed"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (row.status == UploadItem.FAILED || row.status == UploadItem.SKIPPED) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // Also shown when permission is granted but the query finds no readable images.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No photos on this device yet.", style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            // Adaptive columns of at least 96 dp, so the number of columns follows the screen
            // width.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The index-based items API needs its key, span and content type as index
                // functions, so the Upload helper classes wrap the per-item lambdas and look each
                // index up in items.
                items(
                    count = items.size,
                    key = UploadTabKeyAt({ it.id }, items),
                    span = UploadTabSpanAt({ _, _ -> GridItemSpan(1) }, items),
                    contentType = UploadTabContentTypeAt(UploadTabNoContentType, items),
                ) { index ->
                    val item = items.get(index)
                    // Checked on every recomposition, since the selection is a snapshot list.
                    val isSel = selected.contains(item.id)
                    // While a batch runs the tiles cannot be tapped, so the selection cannot
                    // change under it.
                    val locked = phase.value is UploadPhase.Running
                    // Keyed on isSel, because the toggle keeps the selection state it was built
                    // with; without the key a second tap would repeat the first action.
                    val toggle = remember(isSel, item) { UploadTabSelectToggle(isSel, selected, item) }
                    // Tiles are enabled only when no batch is running.
                    PickTile(item, isSel, !locked, toggle)
                }
            }
        }
    }
}

/** A library photo in the grid; selected ones carry a check. */
@Composable
private fun PickTile(item: PickItem, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The tile is a square with rounded corners; a selected tile also gets a 3 dp primary border.
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)) else Modifier)
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        // Loads the content URI, cropped to fill the square; locked tiles are dimmed to 60%
        // opacity.
        AsyncImage(
            model = item.uri,
            contentDescription = item.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(if (enabled) 1f else 0.6f),
        )
        // The check sits on a white round background so it stays visible over any photo.
        if (selected) {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = "Selected",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color.White, RoundedCornerShape(50)),
            )
        }
    }
}

/** The Upload button: the selected library photos go through the caption check. */
private fun onUploadAction(
    scope: CoroutineScope,
    state: MutableState<List<PickItem>>,
    selected: SnapshotStateList<Long>,
    container: AppContainer,
    captionConfirm: MutableState<Pair<List<PickItem>, CaptionQuotaDto>?>,
    uploads: UploadDao,
    slug: String,
    batch: MutableState<List<Long>?>,
    phase: MutableState<UploadPhase>,
) {
    // Keeps the library order and drops any selected id that is no longer in the loaded list.
    val toUpload = state.value.filter { it.id in selected }
    // With nothing left after filtering, neither the quota request nor the upload starts.
    if (toUpload.isEmpty()) return
    // Launched because the quota check suspends on a network call, and a click handler cannot
    // suspend.
    scope.launch { checkCaptionThenUpload(container, toUpload, captionConfirm, scope, selected, uploads, slug, batch, phase) }
}

/** Queues [toUpload] in the ledger as manual rows and starts the upload worker on them. */
private fun startUpload(
    scope: CoroutineScope,
    container: AppContainer,
    selected: SnapshotStateList<Long>,
    uploads: UploadDao,
    slug: String,
    uploadBatch: MutableState<List<Long>?>,
    phase: MutableState<UploadPhase>,
    toUpload: List<PickItem>,
) {
    // Set before the coroutine starts, so the button and tiles lock at once, even while the rows
    // are still being written.
    phase.value = UploadPhase.Running
    // Cleared right away; the photos now live in the ledger and in the batch ids.
    selected.clear()
    scope.launch {
        // One timestamp is taken for the whole batch and passed to every row.
        insertPendingUploads(toUpload, uploads, slug, System.currentTimeMillis())
        // The batch is set once its rows exist, so the progress view finds every one of them.
        uploadBatch.value = toUpload.map { it.id }
        // UploadWorker drains the manual rows on any network, each through repository.upload.
        container.uploadScheduler.enqueueUpload()
    }
}

// Ask for caption confirmation only when the quota says captions will run;
// otherwise (including when the quota request fails) upload directly.
suspend fun checkCaptionThenUpload(container: AppContainer, toUpload: List<PickItem>, captionConfirm: MutableState<Pair<List<PickItem>, CaptionQuotaDto>?>, scope: CoroutineScope, selected: SnapshotStateList<Long>, uploads: UploadDao, slug: String, uploadBatch: MutableState<List<Long>?>, phase: MutableState<UploadPhase>) {
    // A failed quota request becomes null here, which leads to the direct-upload branch.
    val quota = container.repository.captionQuota().getOrNull()
    // Comparing with true handles the null quota and the false case alike.
    if (quota?.willCaption == true) {
        // Only opens the dialog; its Upload button calls startUpload with this same list.
        captionConfirm.value = toUpload to quota
    } else {
        // Runs in the caller's coroutine, and startUpload launches its own coroutine on scope for
        // the database work.
        startUpload(scope, container, selected, uploads, slug, uploadBatch, phase, toUpload)
    }
}

// Record every selected photo as a pending manual upload under this account.
suspend fun insertPendingUploads(toUpload: List<PickItem>, uploads: UploadDao, slug: String, now: Long) {
    // Rows are written one at a time, in the order they were picked.
    for (item in toUpload) {
        // All rows share the same updatedAtMs; upsert means a repeated id overwrites its earlier row
        // instead of duplicating it.
        uploads.upsert(UploadItem(item.id, item.uri.toString(), item.name, slug, item.dateAddedSec, "pending", updatedAtMs = now, source = "manual")
        )
    }
}

// Loads the stored upload rows for the ids of the current batch.
suspend fun loadBatchRows(uploads: UploadDao, slug: String, batch: MutableState<List<Long>?>): List<UploadItem> {
    // With no batch an empty id list is passed, so the DAO is asked for no ids at all.
    return uploads.itemsFor(slug, batch.value.orEmpty())
}

// Toggles the tile's item in or out of the selection.
class UploadTabSelectToggle(
    private val isSel: Boolean,
    private val selected: SnapshotStateList<Long>,
    private val item: PickItem
) : Function0<Unit> {
    /**
     * The grid passes this object as a tile's click handler, in place of a lambda.
     */
    override fun invoke() {
        // Acts on the isSel captured at creation, not on the current list, so it must be rebuilt
        // whenever the selection of its item changes.
        if (isSel) selected.remove(item.id) else selected.add(item.id)
    }
}

// Resolves the key of the item at a grid index.
class UploadTabKeyAt(
    private val key: Function1<PickItem, Any>,
    private val items: List<PickItem>
) : Function1<Int, Any> {
    /**
     * The index must be below the count given to the grid, which is items.size of this same list.
     */
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}

// Resolves the content type of the item at a grid index.
class UploadTabContentTypeAt(
    private val contentType: Function1<PickItem, Any?>,
    private val items: List<PickItem>
) : Function1<Int, Any?> {
    /**
     * Forwards the item at the index to the per-item content type function.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}

// Resolves the span of the item at a grid index.
class UploadTabSpanAt(
    private val span: Function2<LazyGridItemSpanScope, PickItem, GridItemSpan>,
    private val items: List<PickItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Forwards the span scope and the item at the index to the per-item span function.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items.get(index))
    }
}

/**
 * Its input is typed Any?, so this single object also fits where a PickItem-to-Any? function is
 * expected; every tile then gets the same null content type.
 */
object UploadTabNoContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for any item, meaning no content type is supplied.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
