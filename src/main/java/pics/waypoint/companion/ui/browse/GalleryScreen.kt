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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.PhotosResponse

/**
 * Photo gallery: a month-sectioned thumbnail grid grouped via [groupByMonth], with a vibrant
 * color rule above each section heading, pull-to-refresh and revalidation on resume.
 * Hidden photos are filtered out unless the user is an admin, in which case they appear dimmed
 * with a "HIDDEN" badge. Tapping a tile opens the [Lightbox].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    slug: String,
    loadPhotos: suspend (String) -> PhotosResponse,
    modifier: Modifier = Modifier,
    openPhotoId: String? = null,
    onPhotoOpened: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Keyed by slug, so another trip starts from an empty gallery, not the last one's photos.
    var isAdmin by remember(slug) { mutableStateOf(false) }
    var loading by remember(slug) { mutableStateOf(true) }
    var loadError by remember(slug) { mutableStateOf<String?>(null) }
    var sections by remember(slug) { mutableStateOf<List<PhotoSection>>(emptyList()) }
    var flat by remember(slug) { mutableStateOf<List<PhotoDto>>(emptyList()) }
    var refreshing by remember { mutableStateOf(false) }
    // Reset per slug, so switching slugs again treats the next resume as the initial one and skips
    // it.
    var resumed by remember(slug) { mutableStateOf(false) }
    var viewedIndex by remember { mutableStateOf<Int?>(null) }
    var indexById by remember(slug) { mutableStateOf<Map<String, Int>>(emptyMap()) }

    suspend fun load() {
        // Any failure only sets loadError; a cancelled load ends without touching the state.
        // Photos from an earlier success stay on screen.
        runCatching { loadPhotos(slug) }
            .onSuccess { response ->
                isAdmin = response.vacation.role == "admin"
                // Non-admins never receive hidden photos into sections or flat, so the tile badge
                // and the dimming only apply for admins.
                val visible = if (response.vacation.role == "admin") {
                    response.photos
                } else {
                    response.photos.filter { !it.hidden }
                }
                val grouped = groupByMonth(visible)
                sections = grouped
                flat = flatten(grouped)
                // Keyed by photo id over the same flattened order as flat, so a deep-linked id
                // resolves to the index that Lightbox uses. A repeated id keeps the last index.
                indexById = flatten(grouped).withIndex().associate { it.value.id to it.index }
                loadError = null
            }
            .onFailure {
                if (it is kotlinx.coroutines.CancellationException) throw it
                loadError = it.message ?: "Couldn't load photos"
            }
    }

    // First load for this slug.
    LaunchedEffect(slug) {
        loading = true
        load()
        loading = false
    }

    // Revalidate on real return to this screen. The first resume fires as the screen starts,
    // which the initial-load effect above already covers, so skip it.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (resumed) {
            // Runs in the background without touching loading or refreshing, so a resume
            // revalidation swaps in new data silently.
            scope.launch { load() }
        } else {
            resumed = true
        }
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // The refresh indicator is driven by this flag. It is cleared after load returns
                // whether the load succeeded or failed, because load never throws.
                refreshing = true
                load()
                refreshing = false
            }
        },
        modifier = modifier.fillMaxSize(),
    ) {
        // Branch order matters: loading wins over everything, then error-with-no-data, then empty.
        // An empty gallery with no error shows the "No photos yet" text.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // An error replaces the grid only when nothing is loaded yet. A failed refresh over
            // existing photos keeps showing them.
            loadError != null && flat.isEmpty() -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Couldn't load photos", style = MaterialTheme.typography.titleMedium)
                Text(loadError.orEmpty(), style = MaterialTheme.typography.bodySmall)
                Box(Modifier.padding(top = 12.dp)) {
                    // Goes through the full-screen spinner like the first load, unlike
                    // pull-to-refresh, which keeps the grid visible.
                    Button(onClick = { scope.launch { loading = true; load(); loading = false } }) {
                        Text("Retry")
                    }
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
                sections.forEach { section ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        MonthHeader(
                            label = section.label,
                            count = section.photos.size,
                            representative = section.photos.firstOrNull(),
                        )
                    }
                    // Photo ids serve as item keys, so ids must be unique across all sections or
                    // the grid will fail.
                    items(section.photos, key = { it.id }) { photo ->
                        PhotoTile(
                            dto = photo,
                            admin = isAdmin,
                            onClick = { viewedIndex = flat.indexOf(photo) },
                        )
                    }
                }
            }
        }
    }

    // Deep-link: when openPhotoId arrives and the loaded gallery contains it, open the lightbox
    // at that photo and consume the id. If not found, keep it so a later refresh can match.
    LaunchedEffect(openPhotoId, indexById) {
        val id = openPhotoId ?: return@LaunchedEffect
        indexById[id]?.let {
            viewedIndex = it
            onPhotoOpened()
        }
    }

    // Full-screen viewer over the flattened order.
    viewedIndex?.let { idx ->
        Lightbox(
            photos = flat,
            initialIndex = idx,
            onClose = { viewedIndex = null },
        )
    }
}

/** Month heading: a vibrant color rule above the label, with a count. */
@Composable
private fun MonthHeader(label: String, count: Int, representative: PhotoDto?) {
    // The section's first photo supplies the accent color. A missing palette, or a value
    // parseHexColor rejects, falls back to the theme primary.
    val accent = parseHexColor(representative?.palette?.vibrant) ?: MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            Modifier
                .size(width = 28.dp, height = 3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(accent),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label.uppercase(),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
            )
            Text(
                text = "  · $count",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun PhotoTile(dto: PhotoDto, admin: Boolean, onClick: () -> Unit) {
    // Dimming and the badge need both flags, so a hidden photo shows normally for anyone who is
    // not an admin.
    val hidden = admin && dto.hidden
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = dto.thumb,
            contentDescription = dto.place,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (hidden) 0.45f else 1f),
        )
        if (hidden) {
            Text(
                text = "HIDDEN",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * Groups photos by the month they were taken ("2024-03" → "March 2024"), months in date order
 * and photos in their given order within each; photos without a usable date go last under
 * "Undated".
 */
fun groupByMonth(photos: List<PhotoDto>): List<PhotoSection> {
    val month = Regex("""^\d{4}-\d{2}""")
    val byKey = photos.groupBy { p -> p.takenAt?.let { month.find(it)?.value } }
    val dated = byKey.keys.filterNotNull().sorted().map { key ->
        val ym = runCatching { YearMonth.parse(key) }.getOrNull()
        val label = ym?.let { "${it.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${it.year}" } ?: key
        PhotoSection(key, label, byKey.getValue(key))
    }
    return dated + listOfNotNull(byKey[null]?.let { PhotoSection("undated", "Undated", it) })
}

/** The photos of [sections] in section order: the order the grid shows and the lightbox pages. */
fun flatten(sections: List<PhotoSection>): List<PhotoDto> = sections.flatMap { it.photos }

/** "#RRGGBB" or "#AARRGGBB" as a colour; null when absent or not a hex colour. */
fun parseHexColor(hex: String?): Color? {
    val digits = hex?.trim()?.removePrefix("#") ?: return null
    val value = digits.toLongOrNull(16) ?: return null
    return when (digits.length) {
        6 -> Color(0xFF000000 or value)
        8 -> Color(value)
        else -> null
    }
}
