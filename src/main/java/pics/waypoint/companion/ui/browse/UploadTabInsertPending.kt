package pics.waypoint.companion.ui.browse

import pics.waypoint.companion.data.db.UploadDao
import pics.waypoint.companion.data.db.UploadItem

// Record every selected photo as a pending manual upload under this account.
suspend fun insertPendingUploads(toUpload: List<PickItem>, uploads: UploadDao, slug: String, now: Long) {
    for (item in toUpload) {
        // All rows share the same createdAt; upsert means a repeated id overwrites its earlier row
        // instead of duplicating it.
        uploads.upsert(UploadItem(item.id, item.uri.toString(), item.name, slug, item.dateAddedSec, "pending", createdAt = now, source = "manual")
        )
    }
}
