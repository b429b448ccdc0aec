/*
 * Shows a vacation's photos as a grid split into month sections, with a full-screen viewer opened
 * by tapping a tile. GalleryTab holds the screen state, and load fills it through setter
 * callbacks: it fetches the photos for the slug and filters them. It then builds the sections with
 * groupByMonth, flattens them back into one list, and maps each photo id to its position in that
 * list. The initial load, pull-to-refresh and Retry all call load; they differ only in whether the
 * loading or the refreshing flag is raised around the call. Each tile looks up its photo's
 * position in the id map, so a tap opens Lightbox on the same flat list at the matching index.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.di.AppContainer

/**
 * Photos grouped by month: a header band per month followed by that month's
 * photos. For admins, hidden photos are shown at ~45% opacity with a HIDDEN
 * badge; everyone else never sees hidden photos.
 */
@Composable
fun GalleryTab(
    container: AppContainer,
    slug: String,
    isAdmin: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows on the first frame, before the LaunchedEffect has run.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sections by remember { mutableStateOf<List<PhotoSection>>(emptyList()) }
    var flat by remember { mutableStateOf<List<PhotoDto>>(emptyList()) }
    // Kept as a MutableState object rather than a delegated var so it can be handed to load, which
    // writes its value directly.
    val indexOfId = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }

    // Keyed on slug: a new slug cancels any running load and starts another, while the old
    // sections and flat list stay on screen until the new load succeeds.
    LaunchedEffect(slug) {
        loading = true
        load(container, slug, { sections = it }, { flat = it }, indexOfId, { error = it })
        loading = false
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // Drives the pull indicator only; the existing grid stays visible underneath while
                // load runs.
                refreshing = true
                load(container, slug, { sections = it }, { flat = it }, indexOfId, { error = it })
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Order matters: loading wins over everything, and the error check comes before the empty
        // check so a failed first load is not shown as "No photos yet.".
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // The error screen appears only when there is nothing to show; if a refresh fails
            // after an earlier success, the old grid stays and the error is not displayed.
            error != null && flat.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Couldn't load photos", style = MaterialTheme.typography.titleMedium)
                // error is a delegated local, so the null check above does not smart-cast it and
                // the fallback is required.
                Text(error ?: "", style = MaterialTheme.typography.bodySmall)
                Box(Modifier.padding(top = 12.dp)) {
                    Button(onClick = {
                        scope.launch {
                            // Retry uses the full-screen loading flag, so the spinner replaces the
                            // error column while it runs.
                            loading = true
                            load(container, slug, { sections = it }, { flat = it }, indexOfId, { error = it })
                            loading = false
                        }
                    }) { Text("Retry") }
                }
            }
            flat.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No photos yet.", style = MaterialTheme.typography.bodyLarge)
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each section adds one header item followed by its photos, all in the same grid.
                sections.forEach { section ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        MonthHeader(section.title, section.photos.size, section.photos.firstOrNull())
                    }
                    // Keys are shared by every section in the grid, so photo ids must be unique
                    // across all months.
                    items(section.photos, key = { it.id }) { photo ->
                        val idx = indexOfId.value[photo.id] ?: 0
                        // idx is read at composition time; a photo missing from the map falls back
                        // to index 0.
                        PhotoTile(photo, isAdmin) { lightboxIndex = idx }
                    }
                }
            }
        }
    }

    // Drawn after the PullToRefreshBox so it sits on top of the grid; dismissing clears the index
    // and removes it.
    lightboxIndex?.let { idx ->
        Lightbox(flat, idx) { lightboxIndex = null }
    }
}

private suspend fun load(
    container: AppContainer,
    slug: String,
    setSections: (List<PhotoSection>) -> Unit,
    setFlat: (List<PhotoDto>) -> Unit,
    indexOfId: MutableState<Map<String, Int>>,
    setError: (String?) -> Unit,
) {
    // The repository call yields a Result, so exactly one of the two branches below runs.
    container.repository.photos(slug)
        .onSuccess { p ->
            // Only admins get hidden photos.
            val photos = if (p.vacation.role == "admin") p.photos else p.photos.filterNot { it.hidden }
            // The filter uses the role reported in the response, not the isAdmin flag passed to
            // GalleryTab.
            val secs = groupByMonth(photos)
            setSections(secs)
            // The tap indices are built from this same list, which is also the one given to
            // Lightbox, so index and photo agree.
            val f = flatten(secs)
            setFlat(f)
            // For example, f = [a, b, c] gives {a: 0, b: 1, c: 2}; if an id repeats, associate
            // keeps its last index.
            indexOfId.value = f.withIndex().associate { (i, ph) -> ph.id to i }
            // The error is cleared only on success; on failure the earlier sections, flat list and
            // index map are left untouched.
            setError(null)
        }
        .onFailure { setError(it.message ?: "Couldn't load photos") }
}

@Composable
private fun MonthHeader(title: String, count: Int, cover: PhotoDto?) {
    // The cover is the section's first photo; an empty section or a photo without a palette gives
    // null here.
    val vibrant = cover?.palette?.vibrant
    // When the colour can't be parsed, or is null, the theme's primary colour is used instead.
    val accent = parseHexColor(vibrant) ?: MaterialTheme.colorScheme.primary
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Short accent rule coloured by the month's vibrant palette colour,
        // falling back to the theme's primary colour.
        Box(
            Modifier
                .size(width = 28.dp, height = 3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(accent)
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title.uppercase(),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
                style = MaterialTheme.typography.labelLarge,
            )
            // With count 14 this renders "  · 14" right after the title.
            Text(
                "  · $count",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun PhotoTile(photo: PhotoDto, isAdmin: Boolean, onClick: () -> Unit) {
    // Hidden styling needs both conditions, so a non-admin viewer never sees the dimmed look or
    // the badge.
    val isHidden = isAdmin && photo.hidden
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Cropped to fill the square tile; a hidden photo is drawn at 45% opacity.
        AsyncImage(
            model = photo.thumb,
            contentDescription = photo.place,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (isHidden) 0.45f else 1f),
            contentScale = ContentScale.Crop,
        )
        if (isHidden) {
            // The outer padding offsets the badge from the corner, and the inner padding sits
            // inside the dark pill.
            Text(
                "HIDDEN",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
    }
}
