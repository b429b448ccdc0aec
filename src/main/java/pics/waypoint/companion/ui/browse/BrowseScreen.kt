/*
 * Loads the trip header for a slug, derives the role-dependent tab list from it, and draws an app
 * bar, a stat strip, a tab row and the selected tab's content below them. The header load reruns
 * when the slug or a retry counter changes, and a failure only counts as an error while no header
 * has ever arrived. The map tabs switch an immersive flag that drops the app chrome and system
 * bars, and any tab change clears it. The Manage and member actions wrap repository calls and use
 * getOrThrow, so failed results surface as exceptions.
 */
package pics.waypoint.companion.ui.browse

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import pics.waypoint.companion.BuildConfig
import pics.waypoint.companion.data.net.VacationHeaderDto
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.brand.PinLogo
import pics.waypoint.companion.ui.browse.map.MapTabNative
import pics.waypoint.companion.ui.members.MemberActions
import pics.waypoint.companion.ui.members.MembersSheet

/** Tabbed trip browser (colors from the active Material theme). */
@Composable
fun BrowseScreen(
    container: AppContainer,
    slug: String,
    onBack: () -> Unit,
    onTrashed: (String, String) -> Unit = { _, _ -> },
    initialPhotoId: String? = null,
) {
    // Stays null until the first successful load; its role decides which tabs exist.
    var header by remember { mutableStateOf<VacationHeaderDto?>(null) }
    // Set only when a load fails and no earlier header exists, so a failed retry keeps showing the
    // loaded name.
    var headerError by remember { mutableStateOf(false) }
    // Besides a slug change, bumping this counter is the only thing that restarts the header load.
    var retryTick by remember { mutableIntStateOf(0) }
    // Opening with a photo lands on Gallery at index 1, which every role has.
    var tab by remember { mutableIntStateOf(if (initialPhotoId != null) 1 else 0) } // 0 Map, 1 Gallery, 2 Manage, 3 Upload (admins and uploaders)
    // Cleared through onPhotoOpened, so a later visit to the Gallery tab passes null instead of
    // opening the same photo again.
    var galleryFilter by remember { mutableStateOf(initialPhotoId) }
    // Full-bleed map (hides bars + chrome). Exits when leaving the Map tab.
    var immersive by remember { mutableStateOf(false) }

    // A change of key cancels the running load and starts a new one. Clearing the error first
    // makes the title read "Loading…" again during a retry.
    LaunchedEffect(slug, retryTick) {
        headerError = false
        container.repository.vacationHeader(slug)
            .onSuccess { header = it }
            .onFailure { if (header == null) headerError = true }
    }
    // Also runs on first composition, when immersive is still false. On every later tab switch it
    // brings back the bars and chrome.
    LaunchedEffect(tab) { if (immersive) immersive = false }

    // While the header is null the role is null, so both flags are false and only Map and Gallery
    // are listed.
    val isAdmin = header?.role == "admin"
    val canManage = isAdmin || header?.role == "uploader"
    // List order fixes what each index means; an uploader or admin gets four entries with Manage
    // at 2 and Upload at 3.
    val tabs = remember(isAdmin, canManage) {
        buildList { add("Map"); add("Gallery"); if (canManage) { add("Manage"); add("Upload") } }
    }
    // Clamps a stale index when the list shrinks, e.g. tab 3 against a two-entry list falls back
    // to Map.
    if (tab >= tabs.size) tab = 0

    // Immersive: hide the OS status + navigation bars; a swipe briefly reveals them.
    val view = LocalView.current
    // Runs after composition and again whenever immersive flips; leaving the screen immersive
    // shows the bars again. The cast yields no window when the view's context is not an
    // Activity, and the bars are then left alone.
    DisposableEffect(immersive) {
        val activity = view.context as? Activity
        val window = activity?.window
        if (window != null) {
            // The controller is looked up again on each run rather than kept between runs.
            val controller = WindowCompat.getInsetsController(window, view)
            if (immersive) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // With this behaviour a swipe from the edge shows the bars only briefly before
                // they hide again.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // The closure keeps the immersive value of its own run. Only an immersive run has to
        // restore the bars here, because a run with false already shows them.
        onDispose {
            if (immersive && window != null) {
                WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Immersive: no app bar and no tab strip, so the map fills the whole screen.
    Column(
        Modifier
            .fillMaxSize()
            .then(
                if (immersive) Modifier
                else Modifier
                    .background(MaterialTheme.colorScheme.background)
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ),
    ) {
        // With the chrome gone, the weighted Box below takes the full height.
        if (!immersive) {
            // App bar
            Row(
                Modifier.fillMaxWidth().height(48.dp).padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onBackground) }
                PinLogo(22.dp)
                Spacer(Modifier.width(8.dp))
                // Name first, then the error text, otherwise the loading text.
                Text(
                    header?.name ?: if (headerError) "Couldn't load trip" else "Loading…",
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Retry button after a failed header load.
                if (header == null && headerError) {
                    // Incrementing the counter restarts the LaunchedEffect keyed on it.
                    IconButton(onClick = { retryTick++ }) {
                        Icon(Icons.Filled.Refresh, "Retry", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // At-a-glance trip stats.
            header?.let { TripStatStrip(it) }
            // Reads tab after the clamp above, so the index is within the tabs.
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 12.dp) {
                tabs.forEachIndexed { i, name ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(name, fontWeight = FontWeight.SemiBold) })
                }
            }
        }

        // Weight gives the tab content whatever height the chrome leaves.
        Box(Modifier.weight(1f).fillMaxSize()) {
            // Branches on the label strings built into tabs, so these must match them. getOrNull
            // renders nothing for an out-of-range index instead of throwing.
            when (tabs.getOrNull(tab)) {
                "Map" -> if (BuildConfig.NATIVE_MAP) {
                    // The build flag picks the map implementation, and only the native one
                    // receives isAdmin.
                    MapTabNative(container, slug, isAdmin, onImmersiveChange = { immersive = it })
                } else {
                    MapTab(container, slug, onImmersiveChange = { immersive = it })
                }
                "Gallery" -> GalleryScreen(
                    slug,
                    loadPhotos = { s -> container.repository.photos(s).getOrThrow() },
                    openPhotoId = galleryFilter,
                    onPhotoOpened = { galleryFilter = null },
                )
                "Upload" -> UploadTab(container, slug, header?.name)
                "Manage" -> {
                    // Keyed on container, so recompositions reuse the same lambdas. Each lambda
                    // unwraps a Result with getOrThrow and rethrows its failure.
                    val actions = remember(container) {
                        ManageActions(
                            loadPhotos = { s, ownOnly -> container.repository.photos(s, ownOnly).getOrThrow() },
                            bulk = { s, kind, ids -> container.repository.bulkPhotos(s, kind, ids).getOrThrow() },
                            patch = { s, id, description, hidden -> container.repository.patchPhoto(s, id, description, hidden).getOrThrow() },
                            deleteTrip = { s -> container.repository.deleteVacation(s).getOrThrow() },
                        )
                    }
                    val ctx = LocalContext.current
                    // Remembered inside this branch, so the flag is dropped whenever another tab
                    // replaces the Manage branch.
                    var showMembers by remember { mutableStateOf(false) }
                    // ownOnly is true for every role except admin, including while the
                    // header is still null.
                    ManageTab(
                        actions = actions,
                        slug = slug,
                        tripTitle = header?.name,
                        ownOnly = header?.role != "admin",
                        onTripDeleted = onTrashed,
                        // Posted to the main thread: a toast needs a looper, and the tab's requests may
                        // resume elsewhere (as they do under the test host).
                        notify = { msg -> ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() } },
                        onManageMembers = { showMembers = true },
                    )
                    if (showMembers) {
                        // Has no keys: it is built once each time the sheet enters composition and
                        // reused while the sheet stays open.
                        val memActions = remember {
                            MemberActions(
                                list = { s -> container.repository.listInvites(s).getOrThrow() },
                                invite = { s, email, role -> container.repository.createInvite(s, email, role).getOrThrow() },
                                revokeInvite = { s, id -> container.repository.revokeInvite(s, id).getOrThrow() },
                                removeMember = { s, uid -> container.repository.removeMember(s, uid).getOrThrow() },
                            )
                        }
                        // If the header has not loaded, the sheet gets a generic title.
                        MembersSheet(memActions, slug, header?.name ?: "This trip", onDismiss = { showMembers = false })
                    }
                }
            }
        }
    }
}

/** One line of trip figures under the title: photos, days, places, countries, distance and dates. */
@Composable
fun TripStatStrip(header: VacationHeaderDto) {
    // With no stats object, only the photo count and dates can appear.
    val stats = header.stats
    val parts = buildList {
        // The photo count is always present, even at zero ("0 photos"), and is singular only for
        // exactly 1.
        add("${header.photoCount} photo${if (header.photoCount == 1) "" else "s"}")
        // Figures the server couldn't work out (no dates, no places) read 0 and are left out.
        stats?.days?.takeIf { it > 0 }?.let { add("$it day${if (it == 1) "" else "s"}") }
        stats?.places?.takeIf { it > 0 }?.let { add("$it place${if (it == 1) "" else "s"}") }
        stats?.countries?.takeIf { it > 0 }?.let { add("$it ${if (it == 1) "country" else "countries"}") }
        // Only a distance above zero is shown, printed as it comes with " km" appended.
        stats?.distanceKm?.takeIf { it > 0 }?.let { add("$it km") }
        // Null ends are dropped and equal ends collapse, so a one-day trip shows a single date.
        // With both ends null the joined text is empty, becomes null and adds nothing.
        header.dateRange?.let { r -> listOfNotNull(r.first, r.last).distinct().joinToString(" – ").ifEmpty { null } }?.let(::add)
    }
    // For example, "12 photos · 3 days · 2 places" on one line, cut with an ellipsis if it is too
    // wide.
    Text(
        parts.joinToString(" · "),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
