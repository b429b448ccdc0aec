/*
 * Lists recent upload ledger rows from the local database and updates live as the flow emits.
 * Before the first emission it shows nothing, an empty ledger shows a centred note, and otherwise
 * each row shows file name, trip, any last error and a coloured status.
 */
package pics.waypoint.companion.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pics.waypoint.companion.data.db.UploadItem
import pics.waypoint.companion.di.AppContainer

/** Upload history: the ledger's latest rows (newest first), each with its trip, file name and status. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(container: AppContainer, onBack: () -> Unit) {
    // The flow is created once per composition, so recompositions do not start a new query.
    val flow = remember { container.db.uploadDao().recentFlow() }
    // Null means the first emission has not arrived, which is different from an empty ledger.
    val items by flow.collectAsState(initial = null)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Upload history") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { pad ->
        val list = items
        when {
            // Nothing is drawn until the first emission, so "No uploads yet." never flashes up
            // before real rows.
            list == null -> Unit
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text("No uploads yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(pad)) {
                // The key pairs trip slug and media id, which keeps each row's identity stable as
                // new uploads are inserted above it.
                items(list, key = { "${it.vacationSlug}/${it.mediaId}" }) { item ->
                    HistoryRow(item)
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun HistoryRow(item: UploadItem) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line is the trip slug, followed by " · " and the last error when one is
            // recorded.
            Text(
                item.vacationSlug + (item.lastError?.let { " · $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.size(8.dp))
        // The stored status is shown with its first letter capitalised. Only the FAILED status is
        // drawn in the error colour, and every other status uses the primary colour.
        Text(
            item.status.replaceFirstChar { it.uppercase() },
            color = if (item.status == UploadItem.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
