/*
 * Shows a slug's geotagged photos on a map, with a bottom sheet, a day timeline, a lightbox and a
 * day-label editor, all drawn from one MapViewModel state. User events go straight back to
 * view-model methods. Refreshes come from four places: the initial load, a backoff run after a
 * recent upload, a backoff run when the uploaded count grows, and every resume after the first.
 * Both backoff triggers share one job slot, so starting one cancels the other. Presence is started
 * for the slug on entry and stopped on leaving.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.browse.Lightbox
import pics.waypoint.companion.ui.browse.LightboxSection
import pics.waypoint.companion.ui.theme.LocalAppDarkTheme

@Composable
fun MapTabNative(
    container: AppContainer,
    slug: String,
    editable: Boolean = false,
    onImmersiveChange: (Boolean) -> Unit = {},
) {
    // The key includes the slug, so each slug gets its own view model from the owner. The factory
    // runs only when no instance exists yet for that key.
    val vm: MapViewModel = viewModel(
        key = "map-$slug",
        factory =
            viewModelFactory {
                initializer { MapViewModel(container.repository) }
            },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Backoff refresh (4s/8s/15s/30s/60s): a new run cancels the previous one, and each
    // step only refreshes while the lifecycle is at least STARTED.
    val dao = remember(container) { container.db.uploadDao() }
    // Holds the single running backoff job. It is remembered without keys and shared by both
    // backoff triggers, so at most one backoff loop runs at a time.
    val debouncedRefresh =
        remember {
            mutableStateOf<Job?>(null)
        }

    // Runs on first composition and again whenever the slug changes. The backoff job is launched
    // in the composition scope rather than the effect's own scope, so it ends when this composable
    // leaves composition.
    LaunchedEffect(slug) {
        vm.load(slug)
        vm.refresh(slug)
        // If something was uploaded for this slug in the last five minutes, keep
        // refreshing with backoff to pick up photos that arrive later.
        val lastUpload = dao.latestUploadedAtForSlug(slug)
        // For example, an upload two minutes ago gives 120000 ms, which is under 300000, so the
        // backoff starts. A null timestamp or an older upload skips it.
        if (lastUpload != null && System.currentTimeMillis() - lastUpload < 5 * 60_000) {
            debouncedRefresh.value?.cancel()
            debouncedRefresh.value =
                scope.launch {
                    // The delays add up, so refreshes are attempted at 4, 12, 27, 57 and 117
                    // seconds after launch.
                    listOf(4_000L, 8_000L, 15_000L, 30_000L, 60_000L).forEach { delayMs ->
                        delay(delayMs)
                        // The lifecycle check happens after each delay. A stopped screen skips
                        // only that step, and the loop moves on to the next delay.
                        if (lifecycleOwner.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
                            vm.refresh(slug)
                        }
                    }
                }
        }
    }

    // Refresh every time the screen resumes again.
    // Skip the immediate ON_RESUME at first composition, the LaunchedEffect above has already
    // kicked off the initial load.
    val pausedOnce = remember(slug) { mutableStateOf(false) }
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_RESUME,
    ) {
        // The first ON_RESUME only sets the flag, because the initial load is already running.
        // Every later resume refreshes. The flag is keyed by slug, so a new slug starts again with
        // a skipped first resume.
        if (pausedOnce.value) vm.refresh(slug) else pausedOnce.value = true
    }

    // Presence runs in the VM while this screen is composed for the slug.
    DisposableEffect(slug) {
        vm.startPresence(slug)
        // Disposal runs both when the slug changes, before presence restarts for the new slug, and
        // when the screen leaves composition.
        onDispose { vm.stopPresence() }
    }

    // Auto-refresh when a transfer finishes (uploadedCount increments).
    val uploadedCount by dao.uploadedCountForSlugFlow(slug).collectAsStateWithLifecycle(initialValue = -1)
    // -1 marks that no count has been seen yet. It matches the flow's initial value, so neither
    // the placeholder nor the first real emission counts as a new upload.
    val prevUploadedCount = remember(slug) { mutableIntStateOf(-1) }
    LaunchedEffect(uploadedCount) {
        val prev = prevUploadedCount.intValue
        prevUploadedCount.intValue = uploadedCount
        // Example: the first emission is 3 with prev -1, so 3 is only stored. A later 4 is greater
        // than 3 and restarts the backoff. Equal or falling counts never trigger it.
        if (prev >= 0 && uploadedCount > prev) {
            debouncedRefresh.value?.cancel()
            debouncedRefresh.value =
                scope.launch {
                    listOf(4_000L, 8_000L, 15_000L, 30_000L, 60_000L).forEach { delayMs ->
                        delay(delayMs)
                        if (lifecycleOwner.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
                            vm.refresh(slug)
                        }
                    }
                }
        }
    }

    val darkTheme = LocalAppDarkTheme.current
    // The asset name follows the app theme and is passed to MapCanvas.
    val styleAsset = if (darkTheme) "map_style_dark.json" else "map_style_light.json"

    // Geotagged photos as DTOs for the bottom sheet, plus the index of the selected one.
    val allGeo = state.allGeo
    val geoDtos = remember(allGeo) { allGeo.map { it.dto } }
    val selectedGeoIndex =
        remember(state.selection, allGeo) {
            // Gives -1 when the selection is not a photo, and also when indexOfFirst cannot find
            // the selected id in allGeo.
            val sel = state.selection as? MapSelection.Photo ?: return@remember -1
            allGeo.indexOfFirst { it.id == sel.photoId }
        }

    // Flat day-ordered photo list for the lightbox and the per-day section headers for it.
    val dayFlatDtos = remember(state.days) { state.days.flatMap { it.photos } }
    // Each section's start is the running total of the earlier days' photo counts. For days of 3
    // and 5 photos, the sections are (start 0, count 3) and (start 3, count 5), which match
    // indices in dayFlatDtos.
    val lightboxSections =
        remember(state.days) {
            var offset = 0
            state.days.map { group ->
                val count = group.photos.size
                val headline = if (group.undated) "Undated" else "Day ${group.ordinal}"
                // Label and location, dot-joined, skipping blanks and the word "Undated"
                // (the undated headline already says it).
                val subtitle =
                    listOf(group.label, group.locationLabel)
                        .filter { !it.isNullOrBlank() && it != "Undated" }
                        .distinct()
                        .joinToString(" · ")
                // offset is advanced only after the section has been built, so each start points
                // at that day's first photo.
                LightboxSection(start = offset, count = count, title = headline, subtitle = subtitle).also {
                    offset += count
                }
            }
        }
    // Holds the photo list and the start index; null means the lightbox is closed.
    val openLightbox = remember { mutableStateOf<Pair<List<PhotoDto>, Int>?>(null) }

    // Key of the day whose label is being edited, or null when the editor is closed.
    val editingLabelDay = remember { mutableStateOf<String?>(null) }

    // Back clears the map selection, unless the lightbox is open.
    val blockBack = state.selection != MapSelection.None && openLightbox.value == null
    // While a selection exists and the lightbox is closed, back clears the selection instead of
    // leaving the screen.
    BackHandler(enabled = blockBack) { vm.onMapBackgroundTap() }

    Box(Modifier.fillMaxSize()) {
        MapCanvas(
            styleAsset = styleAsset,
            days = state.days,
            selection = state.selection,
            sheet = state.sheet,
            cameraCommand = state.cameraCommand,
            onCameraCommandConsumed = vm::consumeCameraCommand,
            onMarkerTap = vm::onMarkerTap,
            onBackgroundTap = { vm.onMapBackgroundTap() },
            modifier = Modifier.fillMaxSize(),
            dayPresence = state.presence,
        )

        // onOpenPhoto looks up the tapped id in the day-ordered flat list rather than in geoDtos,
        // and falls back to index 0 when the id is missing.
        MapBottomSheet(
            photos = geoDtos,
            days = state.days,
            selectedPhotoIndex = selectedGeoIndex,
            sheet = state.sheet,
            onAnchorChanged = vm::setSheetAnchor,
            onSelectPhotoIndex = { idx -> vm.selectGeoIndex(idx) },
            onOpenPhoto = { _, photoId -> openLightbox.value = dayFlatDtos to dayFlatDtos.indexOfFirst { it.id == photoId }.coerceAtLeast(0) },
            modifier = Modifier.fillMaxSize(),
            bottomInset = 0.dp,
            // In edit mode the owner can toggle a photo's hidden state.
            editable = editable,
            onToggleHidden = vm::toggleHidden,
        )

        // Passing null for onDayLongPress turns long-press off when the screen is not editable.
        DayTimeline(
            days = state.days,
            selectedDayKey = state.selectedDay?.dayKey,
            onDaySelected = vm::onTimelineSelect,
            modifier = Modifier.align(Alignment.TopCenter).height(TimelineHeight),
            // Only in edit mode can the timeline open the day-label editor.
            onDayLongPress = if (editable) ({ key -> editingLabelDay.value = key }) else null,
        )

        // The spinner and the error text are drawn last inside the Box, so they sit on top of the
        // map and the sheet.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        state.error?.let { err ->
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(err, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // Composed after the Box, so the lightbox draws over the whole map screen.
    openLightbox.value?.let { (list, start) ->
        Lightbox(photos = list, initialIndex = start, onClose = { openLightbox.value = null }, sections = lightboxSections)
    }

    editingLabelDay.value?.let { key ->
        val current = state.days.firstOrNull { it.dayKey == key }?.locationLabel ?: ""
        // Keyed by day, so opening another day resets the text to that day's label, or to empty
        // when it has none.
        var text by remember(key) { mutableStateOf(current) }
        AlertDialog(
            onDismissRequest = { editingLabelDay.value = null },
            title = { Text("Day label") },
            text = {
                Column {
                    Text(
                        "Shown on the map timeline for this day. Leave blank to use the " +
                            "auto-detected location.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    // onValueChange cuts input to 60 characters. Save sends the text as typed,
                    // even when it is blank.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(60) },
                        label = { Text("Label") },
                        placeholder = { Text("Rovaniemi, Finland") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.setDayLabel(key, text)
                    editingLabelDay.value = null
                }) { Text("Save") }
            },
            dismissButton = {
                Row {
                    // Reset sends null rather than text, which is the only path that passes null
                    // to setDayLabel.
                    TextButton(onClick = {
                        vm.setDayLabel(key, null)
                        editingLabelDay.value = null
                    }) { Text("Reset to auto") }
                    // Cancel only closes the dialog; the view model is not called.
                    TextButton(onClick = { editingLabelDay.value = null }) { Text("Cancel") }
                }
            },
        )
    }
}

/**
 * The fixed height of the timeline strip at the top of the map.
 */
private val TimelineHeight = 100.dp
