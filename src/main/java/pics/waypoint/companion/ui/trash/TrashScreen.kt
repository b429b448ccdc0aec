/*
 * Shows a list of trashed trips, loaded once when the screen enters composition, with a spinner,
 * an error with retry, an empty message, or one row per trip. All network work goes through the
 * suspend lambdas in TrashActions, launched on the composition's coroutine scope. actionInFlight
 * lets only one restore or purge run at a time, and only that trip's row is disabled while it
 * runs. Delete forever goes through pendingPurge: the tap only opens a dialog, and the purge runs
 * only from its confirm button. After a purge the list is fetched again without the spinner.
 */
package pics.waypoint.companion.ui.trash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.TrashedTripDto
import pics.waypoint.companion.ui.browse.epochDayOrNull
import pics.waypoint.companion.ui.epochMillisNow

// Trash. Lists the trashed trips; each row shows the trip name, photo count, and how
// long until it's purged. Two actions: Restore and Delete forever (with a confirmation).
data class TrashActions(
    val list: suspend () -> List<TrashedTripDto>,
    val restore: suspend (tripId: String) -> Unit,
    val purge: suspend (tripId: String) -> Unit,
)

/**
 * Keeps all screen state in remembered Compose state, so it survives recomposition but is rebuilt
 * from scratch when the screen leaves composition and returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrashScreen(
    actions: TrashActions,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    /**
     * Starts true so the first frame shows the spinner instead of flashing "Nothing in Trash."
     * before the first load finishes.
     */
    var loading by remember { mutableStateOf(true) }
    var trips by remember { mutableStateOf<List<TrashedTripDto>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    /**
     * Id of the trip whose restore or purge is running. While it is non-null, taps on any row are
     * ignored, but only the matching row shows its buttons disabled.
     */
    var actionInFlight by remember { mutableStateOf<String?>(null) }
    // Holds the one trip a row's "Delete forever" was just tapped on, until its
    // confirmation dialog is dismissed or the delete actually fires.
    var pendingPurge by remember { mutableStateOf<TrashedTripDto?>(null) }

    /**
     * With showSpinner false, a failure is swallowed and loading is left alone, so the list on
     * screen stays as it was. A success replaces trips and clears loadError in both modes.
     */
    suspend fun reload(showSpinner: Boolean = true) {
        if (showSpinner) loading = true
        runCatching { actions.list() }
            .onSuccess {
                trips = it
                loadError = null
            }
            .onFailure { if (showSpinner) loadError = "Couldn't load Trash." }
        if (showSpinner) loading = false
    }

    /**
     * Keyed on Unit, so it runs once per entry into composition and not on each recomposition.
     */
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = TrashScreenLabels.recentlyDeletedTitle,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        TrashScreenLabels.backIcon()
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Text(
                "Deleted trips stay here for 30 days, then they're permanently removed.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Branch order matters: loading beats an error and an error beats an empty list, so a
            // spinner reload hides the list until it finishes.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                loadError != null -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The loadError branch above is the only way to reach this line, so the value
                    // is non-null here.
                    Text(loadError!!, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry uses the spinner path, which shows the spinner and clears the error
                    // only if the fetch succeeds.
                    Button(onClick = { scope.launch { reload() } }) {
                        TrashScreenLabels.retryLabel(this)
                    }
                }
                trips.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Nothing in Trash.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Keying rows by trip id keeps each row's composition tied to its trip when a
                    // restored or purged trip is removed from the middle of the list.
                    items(trips, key = { it.id }) { trip ->
                        TrashRow(
                            dto = trip,
                            busy = actionInFlight == trip.id,
                            onRestore = {
                                if (actionInFlight == null) {
                                    // Set before launching so a second tap arriving before the
                                    // coroutine starts already sees the slot as taken.
                                    actionInFlight = trip.id
                                    scope.launch {
                                        // On success the row is dropped locally with no refetch.
                                        // On failure, showSnackbar suspends until the snackbar is
                                        // dismissed or times out, so the row stays busy until
                                        // then.
                                        runCatching { actions.restore(trip.id) }
                                            .onSuccess { trips = trips.filterNot { t -> t.id == trip.id } }
                                            .onFailure { snack.showSnackbar("Couldn't restore: ${it.message}") }
                                        // Runs after success or failure, since runCatching keeps
                                        // the error from skipping this line.
                                        actionInFlight = null
                                    }
                                }
                            },
                            onDeleteForever = {
                                if (actionInFlight == null) pendingPurge = trip
                            },
                        )
                    }
                }
            }
        }
    }

    // Delete forever acts immediately, so confirm before firing.
    pendingPurge?.let { trip ->
        AlertDialog(
            onDismissRequest = { pendingPurge = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingPurge = null
                    actionInFlight = trip.id
                    scope.launch {
                        // pendingPurge was cleared before launching, so the dialog closes at once
                        // while the row shows as busy.
                        runCatching { actions.purge(trip.id) }
                            .onSuccess {
                                // The trip is removed locally first, so it disappears even if the
                                // quiet reload that follows fails.
                                trips = trips.filterNot { t -> t.id == trip.id }
                                // Re-fetch the rest without flashing a full-screen spinner.
                                reload(showSpinner = false)
                            }
                            .onFailure { snack.showSnackbar("Couldn't delete: ${it.message}") }
                        // Reached only after the quiet reload or the snackbar finishes, so no
                        // other action can start while either is still pending.
                        actionInFlight = null
                    }
                }) {
                    TrashScreenLabels.deleteForeverConfirmLabel(this)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPurge = null }) {
                    TrashScreenLabels.cancelLabel(this)
                }
            },
            title = {
                TrashScreenLabels.permanentlyDeleteTitle()
            },
            text = {
                Text(
                    "“${trip.name}” and its ${trip.photoCount} ${if (trip.photoCount == 1) "photo" else "photos"} " +
                        "will be permanently deleted right now. This can't be undone.",
                )
            },
        )
    }
}

/**
 * Buttons are disabled only when this row's own trip is the one in flight. Taps on other rows are
 * blocked by the null check in TrashScreen's callbacks instead.
 */
@Composable
private fun TrashRow(
    dto: TrashedTripDto,
    busy: Boolean,
    onRestore: () -> Unit,
    onDeleteForever: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(dto.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall)
        // A null label leaves out the " · " suffix. Three photos with two days left gives "3
        // photos · deletes in 2 days", and one photo with no date gives "1 photo".
        val daysLeft = daysLeftLabel(dto.purgeAt)
        Text(
            "${dto.photoCount} photo${if (dto.photoCount == 1) "" else "s"}${daysLeft?.let { " · $it" } ?: ""}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onRestore, enabled = !busy) {
                TrashScreenLabels.restoreLabel(this)
            }
            TextButton(onClick = onDeleteForever, enabled = !busy) {
                TrashScreenLabels.deleteForeverItemLabel(this)
            }
        }
    }
}

/** Whole days from today until the date at the start of `purgeAt`, as a label; null when
 *  `purgeAt` is missing or its date can't be parsed. */
private fun daysLeftLabel(purgeAt: String?): String? {
    // Anything shorter than ten characters is rejected before the substring call, which would
    // otherwise throw.
    if (purgeAt.isNullOrBlank() || purgeAt.length < 10) return null
    // Only the first ten characters are handed to epochDayOrNull; the rest of the string is
    // ignored.
    val purgeDay = epochDayOrNull(purgeAt.substring(0, 10)) ?: return null
    // Whole-day count from integer division by the number of milliseconds in a day, so the day
    // changes at the millisecond epoch's day boundary, not at local midnight.
    val todayDay = epochMillisNow() / 86_400_000L
    val daysLeft = purgeDay - todayDay
    // Example: purgeDay 20005 and todayDay 20003 give 2, so "deletes in 2 days". A purge day equal
    // to or before today gives "deletes soon" rather than a zero or negative count.
    return when {
        daysLeft <= 0L -> "deletes soon"
        daysLeft == 1L -> "deletes in 1 day"
        else -> "deletes in $daysLeft days"
    }
}
