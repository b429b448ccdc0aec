package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.db.UploadDao
import pics.waypoint.companion.data.db.UploadItem

// Loads the stored upload rows for the ids of the current batch.
suspend fun loadBatchRows(uploads: UploadDao, slug: String, batch: MutableState<List<Long>>): List<UploadItem> {
    // Reads batch.value once per call, so rows reflect the batch ids at that moment only.
    return uploads.itemsFor(slug, batch.value)
}
